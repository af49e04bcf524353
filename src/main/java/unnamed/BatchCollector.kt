/*
 * Collects one upstream stream, picked by index, and forwards its items, tagged with that index,
 * into a shared result channel while counting down the remaining flows.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow

class BatchCollector(
    @JvmField val flows: Array<Flow<Any?>>,
    @JvmField val index: Int,
    @JvmField val remaining: AtomicInteger,
    @JvmField val channel: SendChannel<Any?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // index must be in 0 until flows.size.
            val flow = flows[index]
            flow.collect(IndexedCollector(channel, index))
        } finally {
            // The last flow to finish closes the shared channel
            if (remaining.decrementAndGet() == 0) {
                channel.close(null)
            }
        }
    }
}
