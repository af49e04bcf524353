/*
 * Hands out a shared callback channel that is reference counted and backed by an engine started on
 * the main thread, caching that channel once its dispatcher reports ready. initialize and
 * releaseRef take the same suspend lock. A release down to zero stores a cleanup job in engine,
 * and the next initialize cancels that job before reusing the cached key and handle. The other
 * constructor serves a client manager: engine holds that manager, and callbackKey selects its
 * client for results.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class CallbackInitializer : ServiceBindingCallbacks {
    @JvmField
    var engine: Any? = null
    @JvmField
    var callbackKey: Any? = null
    @JvmField
    var callbackHandle: Any? = null
    @JvmField
    var refCount: Any? = null
    @JvmField
    var initialized: Boolean = false
    @JvmField
    val mutex: Any?

    constructor(engine: ClientManager, mutex: com.google.android.gms.common.internal.a?, callbackKey: ClientKey?) {
        this.engine = engine
        this.callbackHandle = null
        this.refCount = null
        this.initialized = false
        this.mutex = mutex
        this.callbackKey = callbackKey
    }

    /**
     * In this role engine starts null and later holds a pending cleanup job, and refCount counts
     * the holders of the cached channel.
     */
    constructor(initialized: Boolean) {
        this.initialized = initialized
        this.mutex = Mutex()
        this.refCount = AtomicInteger(0)
    }

    suspend fun initialize(context: Context): CallbackChannel? {
        val countedRef = refCount as AtomicInteger?
        val appContext = context.applicationContext ?: context
        // The handle is read on the IO dispatcher, and a value of -1 means no callback dispatcher
        // handle is registered, so nothing is started.
        val handle = (withContext(Dispatchers.IO, ContextTask(appContext, null, 0)) as Number).toLong()

        if (handle == -1L) {
            Log.w("Callbacks", "acquireMethodChannel without registered callbackDispatcherRawHandle")
            return null
        }

        val lock = mutex as Mutex
        lock.lock()
        try {
            (this.engine as Job?)?.cancel(null)
            this.engine = null

            // Reuse needs both key and handle cached; otherwise a fresh engine is started on the
            // main looper and awaited.
            if (callbackHandle == null || callbackKey == null) {
                val keyDeferred = CompletableDeferred<Any?>()
                val dispatcherDeferred = CompletableDeferred<Any?>()
                val dispatcherPending = AtomicBoolean(false)

                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post(
                    EngineStartRunnable(
                        appContext,
                        this,
                        handle,
                        keyDeferred,
                        dispatcherPending,
                        dispatcherDeferred
                    )
                )

                // Engine and channel created so far; released again if the wait is cancelled
                var created: Pair<Any?, Any?>? = null
                try {
                    val waitTime = 15000L
                    // Each wait is bounded to 15 seconds, and a null result is treated as a
                    // timeout or failure.
                    val key = withTimeoutOrNull(waitTime, AwaitBlock(keyDeferred, null, 2)) as Pair<Any?, Any?>?
                    created = key
                    if (key == null) {
                        // Sets the flag shared with the posted runnable before giving up.
                        dispatcherPending.set(true)
                        Log.w("Callbacks", "Timed out or failed initializing callback FlutterEngine")
                        return null
                    }

                    val dispatcherReady = withTimeoutOrNull(waitTime, AwaitBlock(dispatcherDeferred, null, 3)) as Unit?
                    if (dispatcherReady == null) {
                        Log.w("Callbacks", "Timed out waiting for callbackDispatcherReady")
                        // The engine and channel that were already created go to dispatchCallbacks
                        // instead of being cached.
                        dispatchCallbacks(key.first as CallbackEngine?, key.second as CallbackChannel?)
                        return null
                    }

                    callbackKey = key.first as CallbackEngine?
                    callbackHandle = key.second as CallbackChannel?
                    countedRef!!.incrementAndGet()

                    return key.second as CallbackChannel?
                } catch (e: CancellationException) {
                    dispatcherPending.set(true)
                    created?.let {
                        dispatchCallbacks(it.first as CallbackEngine?, it.second as CallbackChannel?)
                    }
                    throw e
                }
            }

            countedRef!!.incrementAndGet()
            return this.callbackHandle as CallbackChannel?
        } finally {
            // Runs on every return and throw, including the early null returns, so the lock is
            // always released.
            lock.unlock(null)
        }
    }

    /**
     * Needs the first constructor, because engine is cast to ClientManager and its handler runs
     * the posted IndexedRunnable.
     */
    override fun postRegistration(outcome: ConnectionOutcome) {
        (this.engine as ClientManager).handler.post(
            IndexedRunnable(this, outcome, 12, false)
        )
    }

    suspend fun releaseRef() {
        val countedRef = refCount as AtomicInteger
        val count = countedRef.decrementAndGet()
        if (count > 0) return

        // Clamps underflow: a release without a matching acquire gives -1, which is reset to 0
        // here; a count of exactly 0 is left unchanged.
        countedRef.compareAndSet(count, 0)

        val lock = mutex as Mutex
        lock.lock()
        try {
            // Rechecked under the lock because an initialize may have taken a new reference after
            // the decrement. Cleanup is scheduled only when a channel is cached.
            if (countedRef.get() == 0 && callbackKey != null) {
                (engine as Job?)?.cancel(null)
                engine = AppScope.instance.launch { MethodCallHandler(this@CallbackInitializer, 3).invoke(this) }
            }
        } finally {
            lock.unlock(null)
        }
    }

    fun unregister(outcome: ConnectionOutcome) {
        val manager = engine as ClientManager
        // If no client is registered under callbackKey, the call does nothing.
        val client = manager.clients[callbackKey as ClientKey?] as ManagedClient?
        client?.handleResult(outcome)
    }

    companion object {
        @JvmStatic
        fun dispatchCallbacks(
            engine: CallbackEngine?,
            channel: CallbackChannel?
        ) {
            // There is nothing to post when neither part was created.
            if (engine == null && channel == null) return
            val handler = Handler(Looper.getMainLooper())
            handler.post(
                PairRunnable(7, channel, engine)
            )
        }
    }
}
