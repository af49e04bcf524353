/*
 * Applies a caller-supplied transform to the held value under a suspend lock and persists the
 * result only when it changed; calls made after initialization completes are refused.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

class DataUpdater(
    @JvmField val lock: Mutex,
    @JvmField val initializerState: InitializerState,
    @JvmField val stateHolder: ValueHolder,
    @JvmField val writer: StoreWriter
) {
    suspend fun update(transform: DataTransform): Any? {
        lock.lock()
        try {
            if (initializerState.isComplete) {
                throw IllegalStateException(
                    "InitializerApi.updateData should not be called after initialization is " +
                            "complete."
                )
            }

            val updated = transform(stateHolder.value)
            // An equal result skips the write. Because stateHolder.value is set only after
            // writeData, a write that throws leaves the old value in place.
            if (updated != stateHolder.value) {
                writer.writeData(updated, false)
                stateHolder.value = updated
            }
            return stateHolder.value
        } finally {
            lock.unlock(null)
        }
    }
}
