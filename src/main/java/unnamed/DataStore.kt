/*
 * A small file-backed data store: its states, the cache, the write actor and the preference store
 * that keeps the callback dispatcher handle.
 */
package unnamed

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

sealed class StoreState
/**
 * SuspendBlock kind 3 compares version to decide whether a state is stale.
 */
class DataState(@JvmField val value: Any?, @JvmField val version: Int) : StoreState()
object UninitializedState : StoreState()
class ReadErrorState(@JvmField val error: Throwable) : StoreState()
object FinalState : StoreState()
class UnreadState(@JvmField val version: Int) : StoreState()

class StoreCache {
    /**
     * The flow starts as UninitializedState, so the first reader goes through the file read in
     * StoreLambda.
     */
    @JvmField val updates = MutableStateFlow<StoreState>(UninitializedState)

    fun current(): StoreState = updates.value
}

class InitializerState {
    /**
     * Set only after every initializer has run without throwing.
     */
    @JvmField var isComplete = false
}

/**
 * A mutable box, so the value read from the file can be replaced after it is handed to the
 * DataUpdater.
 */
class ValueHolder(@JvmField var value: Any?)

interface StoreWriter {
    suspend fun writeData(value: Any?, updateCache: Boolean)
}

class MessageCount {
    @JvmField val count = AtomicInteger(0)
}

/**
 * Holds an unbounded message queue and a counter of messages not yet handled, both tied to one
 * store.
 */
class WriteActor(@JvmField val scope: CoroutineScope, @JvmField val store: StoreImpl) {
    @JvmField val messageQueue = Channel<Any?>(Channel.UNLIMITED)
    @JvmField val remainingMessages = MessageCount()
}

/**
 * Carries the transform to apply, the deferred to complete with the outcome, the state seen when
 * the message was made, and the caller's coroutine context.
 */
class UpdateMessage(
    @JvmField val transform: suspend (Any?) -> Any?,
    @JvmField val ack: CompletableDeferred<Any?>,
    @JvmField val lastState: StoreState,
    @JvmField val context: CoroutineContext
)

/** Keeps one Java-serialized value in file; a missing file reads as null. */
class StoreImpl(
    @JvmField val file: File,
    @JvmField val scope: CoroutineScope,
    @JvmField val initializers: List<suspend (DataUpdater) -> Unit> = listOf()
) : StoreWriter {
    @JvmField val cache = StoreCache()
    @JvmField val writeActor = WriteActor(scope, this)
    /**
     * Reads are serialized, so concurrent first readers load the file once; a later one sees the
     * DataState left by the first.
     */
    @JvmField val readLock = Mutex()
    /**
     * Raised by StoreLambda kind 0 and lowered by CompletionLambda, it counts active collectors of
     * data.
     */
    @JvmField val collectors = AtomicInteger(0)
    /**
     * Starts at 0 and grows by one per successful write, so the first write publishes version 1.
     */
    @JvmField var version = 0

    val data: Flow<Any?> = flow { MethodCallHandler(this@StoreImpl, 6).invoke(this) }

    suspend fun updateData(transform: DataTransform): Any? =
        coroutineScope { MethodCallHandler(this@StoreImpl, transform, 7).invoke(this) }

    suspend fun edit(transform: EditLambda): Any? = updateData(transform)

    /**
     * A missing file gives null. A corrupt file throws here, and StoreLambda turns that into a
     * ReadErrorState.
     */
    fun readValue(): Any? = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else null

    /**
     * The value is written to a sibling ".tmp" file and renamed over the target, so the target
     * never holds a half-written object. For "a/downloader.preferences", the temp file is
     * "a/downloader.preferences.tmp".
     */
    override suspend fun writeData(value: Any?, updateCache: Boolean) {
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        ObjectOutputStream(temp.outputStream()).use { it.writeObject(value) }
        // On a failed rename, this throws before version or the cache change, so both keep their
        // old values.
        if (!temp.renameTo(file)) throw IOException("Unable to rename $temp to $file")
        // Incremented before the cache update, so the published DataState carries the new version.
        version++
        if (updateCache) cache.updates.value = DataState(value, version)
    }
}

/** Kind 0 counts a collector on start; kind 2 answers the current state, reading the file first. */
class StoreLambda(@JvmField val store: StoreImpl, @JvmField val kind: Int) : suspend (Any?) -> Any? {
    /**
     * Kind 0 returns the new collector count; every other kind takes the read branch.
     */
    override suspend fun invoke(receiver: Any?): Any? = when (kind) {
        0 -> store.collectors.incrementAndGet()
        else -> store.readLock.withLock {
            val current = store.cache.current()
            // DataState and FinalState are returned without reading; UninitializedState and
            // ReadErrorState lead to a fresh read, so a failed read is retried by the next reader.
            if (current is DataState || current is FinalState) return current
            val state = try {
                val holder = ValueHolder(store.readValue())
                val initialized = InitializerState()
                val updater = DataUpdater(Mutex(), initialized, holder, store)
                // Initializers run in list order with one shared updater. An exception from any of
                // them turns the whole read into a ReadErrorState.
                store.initializers.forEach { it(updater) }
                initialized.isComplete = true
                // Carries the store's current version, which is 0 if nothing has been written yet.
                DataState(holder.value, store.version)
            } catch (e: Exception) {
                ReadErrorState(e)
            }
            // Errors are published to the cache too, so collectors see a failed read.
            store.cache.updates.value = state
            state
        }
    }
}

class CompletionLambda(@JvmField val store: StoreImpl) : suspend (Any?, Throwable?) -> Unit {
    override suspend fun invoke(collector: Any?, cause: Throwable?) {
        // Decrements whether the collector ended normally or with a cause.
        store.collectors.decrementAndGet()
    }
}

/**
 * Serializable so writeData can store it; get looks up by key name and returns null for an absent
 * key.
 */
data class StoredPreferences(@JvmField val map: Map<String, Any?>) : Serializable {
    fun get(key: PreferenceKey): Any? = map[key.name]
}

class PreferenceKey(@JvmField val name: String)

class EditLambda(@JvmField val key: PreferenceKey, @JvmField val value: Long?, @JvmField val kind: Int) :
    suspend (Any?) -> Any? {
    override suspend fun invoke(preferences: Any?): Any? {
        val map = (preferences as StoredPreferences?)?.map ?: emptyMap()
        // A null value removes the key, and anything else sets it. For example, {a=1} with key b
        // and 5 becomes {a=1, b=5}, and with key a and null becomes {}. A null input counts as
        // empty, and kind is not used.
        return StoredPreferences(if (value == null) map - key.name else map + (key.name to value))
    }
}

class PreferenceStore private constructor(@JvmField val dataStore: StoreImpl) {
    companion object {
        @JvmField val callbackHandleKey = PreferenceKey("callbackDispatcherRawHandle")
        private var instance: PreferenceStore? = null

        /**
         * Synchronized, so two threads cannot build two stores over the same file; the file sits
         * in the app's internal files directory.
         */
        @JvmStatic
        @Synchronized
        fun get(context: Context): PreferenceStore = instance ?: PreferenceStore(
            StoreImpl(File(context.applicationContext.filesDir, "downloader.preferences"),
                CoroutineScope(Dispatchers.IO + SupervisorJob()))
        ).also { instance = it }
    }
}
