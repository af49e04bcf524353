/*
 * Applies a caller-supplied transform to the held value under a suspend lock and persists the
 * result only when it changed; calls made after initialization completes are refused.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

class DataUpdater(
    @JvmField val initializer: Mutex,
    @JvmField val dataStore: InitializerState,
    @JvmField val stateHolder: ValueHolder,
    @JvmField val updates: StoreWriter
) {
    suspend fun update(transform: DataTransform): Any? {
        val caller = initializer
        caller.lock()
        try {
            if (dataStore.isComplete) {
                throw IllegalStateException(
                    "InitializerApi.updateData should not be called after initialization is " +
                            "complete."
                )
            }

            val holder = stateHolder
            val updated = transform(holder.value)
            // An equal result skips the write. Because holder.value is set only after writeData, a
            // write that throws leaves the old value in place.
            if (updated != holder.value) {
                updates.writeData(updated, false)
                holder.value = updated
            }
            return holder.value
        } finally {
            caller.unlock(null)
        }
    }
}
