/*
 * Collects one upstream stream, picked by index, and forwards its items, tagged with that index,
 * into a shared result channel while counting down the remaining collectors.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow

class BatchCollector(
    @JvmField val collectors: Array<Flow<Any?>>,
    @JvmField val total: Int,
    @JvmField val remaining: AtomicInteger,
    @JvmField val onDone: SendChannel<Any?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // total is used as the index into collectors, so it must be in 0 until
            // collectors.size.
            val item = collectors[total]
            item.collect(IndexedCollector(onDone, total))
        } finally {
            // The last collector to finish closes the shared channel
            if (remaining.decrementAndGet() == 0) {
                onDone.close(null)
            }
        }
    }
}
