/*
 * Wraps an upstream stream and, depending on kind, forwards its items through a
 * ForwardingCollector that either drops repeated keys or emits each fold.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlowTransformer(
    @JvmField val upstream: Flow<Any?>,
    @JvmField val state: Any?,
    @JvmField val action: Any?,
    @JvmField val kind: Int
) : Flow<Any?> {
    override suspend fun collect(downstream: FlowCollector<Any?>) {
        // Only 0 selects a key selector and its equivalence; any other kind casts state and action
        // to a fold.
        when (kind) {
            0 -> upstream.collect(
                ForwardingCollector(downstream, state as KeySelector, action as KeyEquivalence, 1)
            )

            else -> upstream.collect(
                ForwardingCollector(downstream, state as FoldState, action as FoldOperation, 2)
            )
        }
    }
}
