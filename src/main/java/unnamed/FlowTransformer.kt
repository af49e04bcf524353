/*
 * Wraps an upstream stream and, depending on kind, forwards its items through a
 * ForwardingCollector built with either the primary or the secondary arguments.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlowTransformer(
    @JvmField val upstream: Flow<Any?>,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val kind: Int
) : Flow<Any?> {
    override suspend fun collect(downstream: FlowCollector<Any?>) {
        // Only 0 selects the primary pair; any other kind casts arg1 and arg2 to the secondary
        // types.
        when (kind) {
            0 -> upstream.collect(
                ForwardingCollector(downstream, arg1 as PrimaryState, arg2 as PrimaryAction, 1)
            )

            else -> upstream.collect(
                ForwardingCollector(downstream, arg1 as SecondaryState, arg2 as SecondaryAction, 2)
            )
        }
    }
}
