/*
 * Worker start and network constraints: the future a worker completes, the work specification,
 * and the network controllers whose states decide when a task that needs WiFi may run.
 */
package unnamed

import android.app.job.JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

/**
 * Exposes the SettableFuture behind the ListenableFuture view, so FutureCompleter can complete it.
 */
class CompleterFuture(@JvmField val delegate: SettableFuture<Any?> = SettableFuture.create()) :
    ListenableFuture<Any?> by delegate

class FutureCompleter {
    @JvmField var tag: Any? = TaskWorker::class.java.name
    /**
     * Nullable: while it is null, set and setException still mark attemptedSetting but complete
     * nothing.
     */
    @JvmField var future: CompleterFuture? = CompleterFuture()
    @JvmField var cancellationFuture: Any? = null
    @JvmField var attemptedSetting = false

    fun set(value: Any?) {
        attemptedSetting = true
        // A SettableFuture takes only its first outcome. Later set or setException calls leave it
        // unchanged.
        future?.delegate?.set(value)
    }

    fun setException(e: Throwable) {
        attemptedSetting = true
        future?.delegate?.setException(e)
    }
}

object WorkerExecution {
    const val TAG = "WorkerExecution"

    /**
     * Suspends until the future completes, returning its value or rethrowing its failure.
     */
    suspend fun awaitResult(future: ListenableFuture<Any?>, worker: WorkerInstance): Any? = future.await()
}

class WorkLogger {
    fun debug(tag: String, message: String) = Log.d(tag, message)

    fun error(tag: String, message: String, e: Throwable) = Log.e(tag, message, e)

    companion object {
        // One shared instance, returned by get.
        private val instance = WorkLogger()

        @JvmStatic
        fun get() = instance
    }
}

object ConstraintTrackingLog {
    const val TAG = "ConstraintTracking"
}

class ConstraintSource(@JvmField val requiresWiFi: Boolean) {
    /**
     * Returns null when WiFi is not required. Otherwise the request asks for internet plus
     * NOT_METERED rather than a WiFi transport, so any unmetered network satisfies it.
     */
    fun networkRequest(): NetworkRequest? = if (!requiresWiFi) null else NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        .build()
}

class WorkSpecification(
    @JvmField val id: String,
    @JvmField val workerClassName: String,
    @JvmField val expedited: Boolean,
    @JvmField val constraints: ConstraintSource
)

interface WorkerInstance {
    fun startWork(): ListenableFuture<Any?>
}

class WorkerRunner(@JvmField val appContext: Context, @JvmField val workSpec: WorkSpecification, @JvmField val taskExecutor: Context)

object ForegroundUpdates

class WorkLambda(
    @JvmField val worker: WorkerInstance,
    spec: WorkSpecification,
    updates: ForegroundUpdates,
    @JvmField val context: Context,
    kind: Int
) : suspend (CoroutineScope) -> Any? {
    /**
     * The worker must be a TaskWorker or the cast throws. The spec, updates and scope are not
     * used.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = Downloader.notify(context, (worker as TaskWorker).task, 0)
}

/**
 * timeoutMs is how long the kind 15 block waits before reporting connectivity as not met. Each
 * track call builds a new flow through MethodCallHandler kind 12.
 */
class NetworkConstraintController(@JvmField val connectivityManager: ConnectivityManager, @JvmField val timeoutMs: Long = 1000L) {
    fun track(source: ConstraintSource): Flow<Any?> = ChannelFlowSource(MethodCallHandler(source, this, 12))
}

/** Kind 2 stops the timeout job and sends each state into the producer. */
class ConstraintListener(kind: Int, @JvmField val job: Job, @JvmField val scope: ProducerJob) {
    fun onConstraintState(state: Any?) {
        // Cancelling the timeout job first stops a late timeout report from following a real
        // state. trySend never suspends, so this is callable from a connectivity callback.
        job.cancel()
        scope.trySend(state)
    }
}

object ConstraintsMet

data class ConstraintsNotMet(@JvmField val reason: Int)

/**
 * One callback shared by many listeners. lock guards requests and the cached capabilities, and
 * each listener is judged against its own request.
 */
object SharedNetworkCallback : ConnectivityManager.NetworkCallback() {
    @JvmField val lock = Any()
    @JvmField val requests = HashMap<ConstraintListener, NetworkRequest>()
    @JvmField var hasCapabilities = false
    @JvmField var capabilities: NetworkCapabilities? = null

    private fun report() = requests.forEach { (listener, request) ->
        listener.onConstraintState(
            if (request.canBeSatisfiedBy(capabilities)) ConstraintsMet else ConstraintsNotMet(STOP_REASON_CONSTRAINT_CONNECTIVITY))
    }

    /**
     * hasCapabilities is set here but cleared only when the last listener is removed, not on
     * onLost.
     */
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = synchronized(lock) {
        capabilities = networkCapabilities
        hasCapabilities = true
        report()
    }

    override fun onLost(network: Network) = synchronized(lock) {
        // With capabilities cleared, every listener is checked against null until capabilities
        // arrive again.
        capabilities = null
        report()
    }
}

class NetworkStateCallback(@JvmField val listener: ConstraintListener) : ConnectivityManager.NetworkCallback() {
    /**
     * Reports met on any capability change without looking at the capabilities, and not met on
     * loss.
     */
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
        listener.onConstraintState(ConstraintsMet)

    override fun onLost(network: Network) = listener.onConstraintState(ConstraintsNotMet(STOP_REASON_CONSTRAINT_CONNECTIVITY))
}

/** Kind 5 removes a listener from the shared callback, unregistering it after the last one. */
class CallbackRemoval(kind: Int, @JvmField val listener: ConstraintListener, @JvmField val connectivityManager: ConnectivityManager) :
    () -> Unit {
    /**
     * Removing an absent listener changes nothing in the map. Once the map is empty, the callback
     * is unregistered and its cached state reset, so the next registration starts fresh.
     */
    override fun invoke() = synchronized(SharedNetworkCallback.lock) {
        val requests = SharedNetworkCallback.requests
        requests.remove(listener)
        if (requests.isEmpty()) {
            connectivityManager.unregisterNetworkCallback(SharedNetworkCallback)
            SharedNetworkCallback.hasCapabilities = false
            SharedNetworkCallback.capabilities = null
        }
    }
}

class CallbackUnregister(
    @JvmField val registered: Ref.BooleanRef,
    @JvmField val connectivityManager: ConnectivityManager,
    @JvmField val callback: NetworkStateCallback,
    kind: Int
) : () -> Unit {
    override fun invoke() {
        // unregisterNetworkCallback throws for a callback that is not registered, so the flag
        // gates the call.
        if (registered.element) connectivityManager.unregisterNetworkCallback(callback)
    }
}

class CloseAction(kind: Int, @JvmField val action: Any) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = (action as () -> Unit)()
}

/** Met when every controller's latest state is met, else the first that is not. */
class ConstraintsTracker(@JvmField val controllers: List<NetworkConstraintController>) {
    fun track(spec: WorkSpecification): Flow<Any?> {
        // One flow per controller, all tracking the same constraints.
        val flows = controllers.map { it.track(spec.constraints) }.toTypedArray()
        val combined = ChannelFlowSource({ receiver ->
            val producer = receiver as ProducerJob
            // The unlimited channel keeps the per-flow senders from ever suspending on a slow
            // combiner.
            val channel = Channel<Any?>(Channel.UNLIMITED)
            val remaining = AtomicInteger(flows.size)
            flows.indices.forEach { producer.launch { BatchCollector(flows, it, remaining, channel).invoke(this) } }
            // Nothing is sent until every flow has reported once. Example with two controllers:
            // [Met, null] sends nothing, [Met, NotMet] sends that NotMet, and a later [Met, Met]
            // sends ConstraintsMet.
            val latest = arrayOfNulls<Any?>(flows.size)
            for (item in channel) {
                val indexed = item as IndexedValue<*>
                latest[indexed.index] = indexed.value
                if (latest.all { it != null }) producer.send(latest.firstOrNull { it != ConstraintsMet } ?: ConstraintsMet)
            }
        })
        // Wraps the combined flow with an identity key and equality, through FlowTransformer kind
        // 0.
        return FlowTransformer(combined, { state: Any? -> state }, { old: Any?, new: Any? -> old == new }, 0)
    }
}

interface ConstraintsListener {
    fun onConstraintsStateChanged(spec: WorkSpecification, state: Any?)
}

class StateCollector(kind: Int, @JvmField val listener: ConstraintsListener, @JvmField val spec: WorkSpecification) :
    FlowCollector<Any?> {
    /**
     * Forwards each state together with the spec it belongs to.
     */
    override suspend fun emit(value: Any?) = listener.onConstraintsStateChanged(spec, value)
}
