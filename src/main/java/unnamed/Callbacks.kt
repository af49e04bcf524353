/*
 * The callback engine's start and teardown, the service-binding client path, and the queue that
 * posts task updates to Dart over the background channel.
 */
package unnamed

import android.content.Context
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

interface ServiceBindingCallbacks {
    fun postRegistration(outcome: ConnectionOutcome)
}

class ConnectionOutcome(@JvmField val code: Int)

class ClientKey

class ManagedClient {
    @JvmField var outcome: ConnectionOutcome? = null

    /**
     * Each call overwrites the stored outcome, so only the latest one is kept.
     */
    fun handleResult(outcome: ConnectionOutcome) {
        this.outcome = outcome
    }
}

/**
 * The clients map accepts a null ClientKey as a key.
 */
class ClientManager(@JvmField val handler: Handler, @JvmField val clients: MutableMap<ClientKey?, ManagedClient>)

class IndexedRunnable(
    @JvmField val initializer: CallbackInitializer,
    @JvmField val outcome: ConnectionOutcome,
    kind: Int,
    flag: Boolean
) : Runnable {
    /**
     * The kind and flag constructor arguments are not stored; running this only passes the outcome
     * to the initializer's unregister.
     */
    override fun run() = initializer.unregister(outcome)
}

/** Starts an engine and its channel on the main thread unless the waiting side gave up. */
class EngineStartRunnable(
    @JvmField val context: Context,
    @JvmField val initializer: CallbackInitializer,
    @JvmField val handle: Long,
    @JvmField val keyDeferred: CompletableDeferred<Any?>,
    @JvmField val dispatcherPending: AtomicBoolean,
    @JvmField val dispatcherDeferred: CompletableDeferred<Any?>
) : Runnable {
    override fun run() {
        // When dispatcherPending is already set, this returns before creating anything, so this
        // runnable neither builds an engine nor completes keyDeferred.
        if (dispatcherPending.get()) return
        val engine = CallbackEngine(context, initializer.initialized)
        val channel = CallbackChannel(engine, "downloader/background")
        // The handler is installed before the callback runs, so a "callbackDispatcherReady" call
        // cannot arrive unhandled. Any other method is ignored, and the handler never answers it.
        channel.setMethodCallHandler { call, _ ->
            if (call.method == "callbackDispatcherReady") dispatcherDeferred.complete(Unit)
        }
        // The engine and channel are handed to the waiting side before executeCallback starts. The
        // waiter gets the pair even while the callback is still starting.
        keyDeferred.complete(Pair(engine, channel))
        engine.executeCallback(handle)
    }
}

/**
 * Both values may be null, so a partly created pair can still be torn down. The handler is
 * detached before the engine is destroyed. The kind argument is not stored.
 */
class PairRunnable(kind: Int, @JvmField val channel: CallbackChannel?, @JvmField val engine: CallbackEngine?) :
    Runnable {
    override fun run() {
        channel?.setMethodCallHandler(null)
        engine?.destroy()
    }
}

/** Completes deferred with true when Dart answers success, false on error or notImplemented. */
class DeferredResult(kind: Int, @JvmField val deferred: CompletableDeferred<*>) : MethodResult {
    /**
     * The cast is needed because the deferred is star-projected. A second answer after the first
     * does nothing, since complete returns false once the deferred is completed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun complete(value: Boolean) = (deferred as CompletableDeferred<Any?>).complete(value)

    override fun success(result: Any?) {
        complete(true)
    }

    override fun error(code: String, message: String?, details: Any?) {
        complete(false)
    }

    override fun notImplemented() {
        complete(false)
    }
}

/**
 * The exception message is the description, so it is null when the description is null.
 */
class MethodCallError(@JvmField val code: String, @JvmField val description: String?) : Exception(description)

/** Kind 0 reads the stored callback dispatcher handle, -1 when none is stored. */
class ContextTask(@JvmField val context: Context, value: Any?, kind: Int) :
    suspend (Any?) -> Any? {
    /**
     * The value and kind arguments are not kept; each call builds a fresh handler over the shared
     * preference store with -1L as the default.
     */
    override suspend fun invoke(scope: Any?): Any? =
        MethodCallHandler(PreferenceStore.get(context), PreferenceStore.callbackHandleKey, -1L, 9).invoke(scope)
}

/**
 * Kind 2 stores the callback dispatcher handle, 3 tells whether a state is a DataState no newer
 * than the one captured, and 7 delivers a BackgroundPost to Dart.
 */
class SuspendBlock(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val kind: Int) :
    suspend (Any?) -> Any? {
    /**
     * Leaves second null, which suits kind 3 because that kind only reads first.
     */
    constructor(first: Any?, kind: Int) : this(first, null, kind)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(receiver: Any?): Any? {
        // Only kinds 2 and 3 are matched; every other kind, not just 7, takes the delivery branch.
        when (kind) {
            2 -> {
                // For kind 2, first must be the Downloader and second is the handle value to be
                // stored.
                val context = (first as Downloader).applicationContext
                MethodCallHandler(PreferenceStore.get(context), PreferenceStore.callbackHandleKey, second, 10).invoke(receiver)
                return null
            }
            // Example: if the captured version is 3, a DataState at version 3 gives true, one at
            // version 4 gives false, and any non-DataState gives false.
            3 -> return receiver is DataState && receiver.version <= (first as DataState).version
            else -> {
                val post = first as BackgroundPost
                val delivered = second as CompletableDeferred<Boolean>
                // The live Downloader's channel is used when it exists, and DeferredResult then
                // settles delivered from Dart's answer.
                val channel = Downloader.instance?.backgroundChannel
                if (channel != null) {
                    channel.invokeMethod(post.method, post.arguments, DeferredResult(0, delivered))
                    return Unit
                }
                // A shared CallbackInitializer is created on first need and kept in
                // BackgroundPoster, so later posts reuse it.
                val callbacks = BackgroundPoster.callbacks ?: CallbackInitializer(false).also { BackgroundPoster.callbacks = it }
                val shared = BackgroundPoster.context?.let { callbacks.initialize(it) }
                // With no context recorded by send, nothing can be started, so the post counts as
                // not delivered.
                if (shared == null) {
                    delivered.complete(false)
                    return Unit
                }
                shared.invokeMethod(post.method, post.arguments, DeferredResult(0, delivered))
                // The reference is released only after Dart answers. This runs in a separate
                // coroutine so invoke can return without waiting.
                BackgroundPoster.scope.launch {
                    delivered.await()
                    callbacks.releaseRef()
                }
                return Unit
            }
        }
    }
}

class BackgroundPost(
    @JvmField val method: String,
    @JvmField val arguments: Any?,
    @JvmField val statusCallback: ((Boolean) -> Unit)?,
    @JvmField val resultCallback: ((Boolean) -> Unit)?
)

/** Queues posts to Dart; kind 15 of MethodCallHandler delivers them one by one. */
object BackgroundPoster {
    /**
     * The queue is unbounded, so trySend in send is not refused for lack of capacity.
     */
    @JvmField val queue = Channel<Any?>(Channel.UNLIMITED)
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @JvmField var callbacks: CallbackInitializer? = null
    @JvmField var context: Context? = null
    /**
     * This flag guards the launch of the single consumer coroutine.
     */
    private val started = AtomicBoolean(false)

    fun send(context: Context, post: BackgroundPost) {
        // The last caller's context replaces any earlier one; the given context is used only when
        // it has no application context.
        this.context = context.applicationContext ?: context
        queue.trySend(post)
        // Only the first send launches the consumer; later sends just enqueue.
        if (started.compareAndSet(false, true)) scope.launch { MethodCallHandler().invoke(this) }
    }
}

class PostResultLambda(@JvmField val success: Boolean, @JvmField val post: BackgroundPost) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both callbacks get the same success flag, status first and then result; a null callback
        // is skipped.
        post.statusCallback?.invoke(success)
        post.resultCallback?.invoke(success)
    }
}
