/*
 * Packs many unrelated suspending bodies into one function object. Each constructor records a kind
 * code plus up to three captured values and an int, and invoke switches on kind, casts those
 * fields back and runs the matching body. Kind 2 routes a platform method call by name to the
 * downloader, mostly by running another lambda inside the downloader's default scope context, and
 * answers the MethodResult with the value or a MethodCallError. The other kinds cover notification
 * taps, pausing, idle engine teardown, channel-backed flows, store reads and writes, network and
 * window-layout callbacks, preferences and worker startup. A kind must be built with the
 * constructor that fills the fields its branch casts, or invoke throws ClassCastException.
 */
package unnamed

import android.app.Activity
import android.app.job.JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY
import android.content.BroadcastReceiver
import android.content.Context
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Suspending block shared by several call sites; [kind] selects the body that runs,
 * and the captured values are kept in [owner], [argument], [target] and [state].
 */
class MethodCallHandler : suspend (Any?) -> Any? {

    /**
     * Chooses the branch in invoke; any value outside 0 to 20 falls to the final branch, which
     * starts a worker.
     */
    val kind: Int
    /**
     * First captured value, usually the object whose members the body calls, such as a Downloader,
     * a store or a WorkerRunner.
     */
    var owner: Any? = null
    /**
     * Captured value whose type depends on kind, for example a MethodResult, a CompletableDeferred
     * or a Context.
     */
    var target: Any? = null
    /**
     * Captured value whose type depends on kind, for example a task id, a MethodCall or a block to
     * run.
     */
    var argument: Any? = null
    /**
     * Read only by kind 0, where it becomes the second element of the notificationTap arguments.
     */
    var state: Int = 0

    /**
     * Kind 0 forwards a notification tap for task over the background channel; tapResult is handed
     * to a DeferredResult that receives the reply.
     */
    constructor(downloader: Downloader, task: String, state: Int, tapResult: CompletableDeferred<*>) {
        kind = 0
        owner = downloader
        argument = task
        this.state = state
        target = tapResult
    }

    /**
     * Kind 1 pauses the task whose id is the arguments of methodCall.
     */
    constructor(downloader: Downloader, methodCall: MethodCall) {
        kind = 1
        target = methodCall
        owner = downloader
    }

    /**
     * Kind 15 captures nothing and drains the shared BackgroundPoster queue.
     */
    constructor() {
        kind = 15
    }

    /**
     * Kind 16 runs block and mirrors its outcome, value or exception, into deferred.
     */
    constructor(deferred: CompletableDeferred<Any?>, block: suspend (CoroutineScope) -> Any?) {
        kind = 16
        target = deferred
        argument = block
    }

    /**
     * Kind 2 dispatches methodCall by name. The parameter order here differs from the kind 1
     * constructor, which takes the downloader first.
     */
    constructor(methodCall: MethodCall, downloader: Downloader, result: MethodResult) {
        kind = 2
        argument = methodCall
        owner = downloader
        target = result
    }

    /**
     * Kind 17 encodes list and stores it under key.
     */
    constructor(storage: PreferencesStorage, list: List<*>, key: String) {
        kind = 17
        owner = storage
        target = list
        argument = key
    }

    /**
     * Generic form: first goes to owner, second to argument and third to target. The caller
     * supplies a kind whose branch expects those types.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        owner = first
        argument = second
        target = third
    }

    /**
     * first goes to argument and second to target; owner stays null.
     */
    constructor(first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        argument = first
        target = second
    }

    /**
     * Fills only target, for kinds whose branch reads nothing else.
     */
    constructor(first: Any?, kind: Int) {
        this.kind = kind
        target = first
    }

    /**
     * The answer goes through the MethodResult, not the return value. Most names run a helper
     * lambda with withContext in the downloader's default scope, so this call suspends until that
     * work finishes there. Only MethodCallError becomes result.error. Any other exception escapes
     * to the caller and leaves the result unanswered. An unknown name such as "foo" reports
     * error("notImplemented", "Method foo not implemented", null).
     */
    private suspend fun dispatchMethodCall(): Any? {
        val result = target as MethodResult
        val methodCall = argument as MethodCall
        val downloader = owner as Downloader
        try {
            // Read once, for the branches that cast the raw arguments directly.
            val arguments = methodCall.arguments
            // getTaskTimeout is a fixed 9 * 60 * 1000 = 540000 milliseconds.
            val value: Any? = when (methodCall.method) {
                "enqueue" -> downloader.enqueue(methodCall)
                "enqueueAll" -> withContext(downloader.defaultScope.coroutineContext,
                    EnqueueAllLambda(downloader, methodCall))
                "allTasks" -> withContext(downloader.defaultScope.coroutineContext,
                    AllTasksLambda(downloader, methodCall))
                "taskForId" -> withContext(downloader.defaultScope.coroutineContext,
                    TaskForIdLambda(downloader, methodCall))
                "cancelTasksWithIds" -> withContext(downloader.defaultScope.coroutineContext,
                    TaskCallLambda(methodCall, downloader, 0))
                "reset" -> withContext(downloader.defaultScope.coroutineContext,
                    ResetLambda(downloader, methodCall))
                "getTaskTimeout" -> 9 * 60 * 1000L
                "popStatusUpdates" -> withContext(downloader.defaultScope.coroutineContext,
                    DownloaderLambda(downloader, 4))
                "popProgressUpdates" -> withContext(downloader.defaultScope.coroutineContext,
                    DownloaderLambda(downloader, 2))
                "popResumeData" -> withContext(downloader.defaultScope.coroutineContext,
                    DownloaderLambda(downloader, 3))
                "pause" -> withContext(downloader.defaultScope.coroutineContext,
                    MethodCallHandler(downloader, methodCall))
                "pauseAll" -> withContext(downloader.defaultScope.coroutineContext,
                    PauseAllLambda(downloader, methodCall))
                "killTaskWithId" -> downloader.killTaskWithId(methodCall)
                "moveToSharedStorage" -> withContext(downloader.defaultScope.coroutineContext,
                    TaskCallLambda(methodCall, downloader, 2))
                "pathInSharedStorage" -> downloader.pathInSharedStorage(methodCall)
                "openFile" -> downloader.openFile(methodCall)
                "platformVersion" -> Build.VERSION.SDK_INT.toString()
                "forceFailPostOnBackgroundChannel" -> {
                    // A non-Boolean argument raises ClassCastException, which the MethodCallError
                    // handler does not catch. The flag is shared, and kind 15 treats every later
                    // post as failed while it is true.
                    Downloader.forceFailPostOnBackgroundChannel = arguments as Boolean
                    // Yields null, so the caller receives success(null).
                    null
                }
                "requireWiFi" -> withContext(downloader.defaultScope.coroutineContext,
                    TaskCallLambda(methodCall, downloader, 3))
                "getRequireWiFiSetting" -> withContext(downloader.defaultScope.coroutineContext,
                    DownloaderLambda(downloader, 1))
                "updateNotification" -> withContext(downloader.defaultScope.coroutineContext,
                    CallLambda(methodCall, downloader, 11))
                "testSuggestedFilename" -> downloader.testSuggestedFilename(methodCall)
                "permissionStatus" -> downloader.permissionStatus(methodCall)
                "requestPermission" -> downloader.requestPermission(methodCall)
                "shouldShowPermissionRationale" ->
                    downloader.shouldShowPermissionRationale(methodCall)
                "registerCallbackDispatcher" -> {
                    // A missing or non-numeric argument gives a null handle instead of an
                    // exception; an Int 5 becomes 5L.
                    val handle = (arguments as? Number)?.toLong()
                    withContext(downloader.defaultScope.coroutineContext,
                        SuspendBlock(downloader, handle, 2))
                }
                "registerLogicalTaskHandler" -> withContext(downloader.defaultScope.coroutineContext,
                    CallLambda(methodCall, downloader, 9))
                "unregisterLogicalTaskHandler" -> withContext(downloader.defaultScope.coroutineContext,
                    CallLambda(methodCall, downloader, 10))
                "resumeLogicalTask" -> downloader.resumeLogicalTask(methodCall)
                "chunkStatusUpdate" -> withContext(downloader.defaultScope.coroutineContext,
                    CoroutineBlock(methodCall, 0))
                "chunkProgressUpdate" -> withContext(downloader.defaultScope.coroutineContext,
                    ChunkProgressLambda(methodCall, 0))
                "configUseExternalStorage" -> downloader.configUseExternalStorage(methodCall)
                "configUseCacheDir" -> downloader.configUseCacheDir(methodCall)
                "configRequestTimeout" -> downloader.configRequestTimeout(methodCall)
                "configCheckAvailableSpace" -> downloader.configCheckAvailableSpace(methodCall)
                "configProxyAddress" -> downloader.configProxyAddress(methodCall)
                "configProxyPort" -> downloader.configProxyPort(methodCall)
                "configHoldingQueue" -> withContext(downloader.defaultScope.coroutineContext,
                    TaskCallLambda(methodCall, downloader, 1))
                "configForegroundFileSize" -> downloader.configForegroundFileSize(methodCall)
                "configBypassTLSCertificateValidation" ->
                    downloader.configBypassTLSCertificateValidation()
                "configSkipExistingFiles" -> downloader.configSkipExistingFiles(methodCall)
                "configTempFilePath" -> downloader.configTempFilePath(methodCall)
                else -> throw MethodCallError("notImplemented",
                    "Method ${methodCall.method} not implemented")
            }
            // Also reached with null, for branches that produce no value.
            result.success(value)
        } catch (e: MethodCallError) {
            // The code and description come from the thrown error; details are always null.
            result.error(e.code, e.description, null)
        }
        // Returns Unit whether the call succeeded or failed, since the outcome has already gone to
        // result.
        return Unit
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun invoke(receiver: Any?): Any? {
        // Each branch casts only the fields its constructor filled; the receiver is the coroutine
        // scope or the flow item the caller passes in.
        return when (kind) {
            // Returns null when no background channel exists, so the caller can tell the tap was
            // not forwarded. Unit only means the call was sent.
            0 -> {
                val channel = (owner as Downloader).backgroundChannel
                if (channel != null) {
                    // Sends [taskId, state]; the reply arrives later through the DeferredResult,
                    // which completes the captured deferred.
                    channel.invokeMethod("notificationTap", listOf(argument as String, state),
                        DeferredResult(0, target as CompletableDeferred<*>))
                    Unit
                } else {
                    null
                }
            }
            // The first task kind that reports the id as active decides the result, so the order
            // of these checks matters. An id active among pending tasks yields false without any
            // pause.
            1 -> {
                val downloader = owner as Downloader
                val taskId = (target as MethodCall).arguments as String
                // Ask each kind of task in turn whether it owns the id and can pause it
                if (WorkerTasks.isActive(downloader.applicationContext, taskId)) {
                    WorkerTasks.pause(downloader.applicationContext, taskId)
                } else if (ParallelTasks.isActive(downloader.applicationContext, taskId)) {
                    ParallelTasks.pause(downloader.applicationContext, taskId)
                } else if (HeldTasks.isActive(downloader.applicationContext, taskId)) {
                    HeldTasks.pause(downloader.applicationContext, taskId)
                } else if (PendingTasks.isActive(downloader.applicationContext, taskId)) {
                    false
                } else {
                    // When no kind claims the id, the taskPauser is tried. If there is none, or it
                    // returns null, the id is remembered as paused and true is returned.
                    val pauser = Downloader.taskPauser(downloader.applicationContext)
                    if (pauser == null) {
                        Downloader.rememberPaused(taskId)
                        true
                    } else {
                        pauser.pause(taskId) ?: run {
                            Downloader.rememberPaused(taskId)
                            true
                        }
                    }
                }
            }
            2 -> dispatchMethodCall()
            // Kind 3 waits 30 seconds and then, under the initializer's mutex, destroys the engine
            // only if refCount is zero. Checking inside the lock lets a user who arrived during the
            // delay keep the engine.
            3 -> {
                delay(30000L)
                val holder = target as CallbackInitializer
                (holder.mutex as Mutex).withLock {
                    if ((holder.refCount as AtomicInteger).get() == 0) {
                        val engine = holder.callbackKey as CallbackEngine?
                        if (engine != null) {
                            val channel = holder.callbackHandle as CallbackChannel?
                            // The fields are cleared before destroy, so later readers under the
                            // same lock see no engine.
                            holder.callbackKey = null
                            holder.callbackHandle = null
                            Log.d("Callbacks",
                                "Destroying idle callback FlutterEngine (registerPlugins=" + holder.initialized + ")")
                            CallbackInitializer.dispatchCallbacks(engine, channel)
                        }
                    }
                }
                Unit
            }
            // Kind 4 builds a channel from the flow's capacity and overflow settings and starts a
            // producer job in ATOMIC mode. ATOMIC means the producer begins running even if
            // cancellation comes first. emitAll then forwards every item the producer sends until
            // its channel closes.
            4 -> {
                val scope = receiver as CoroutineScope
                val collector = argument as FlowCollector<Any?>
                val flow = target as ChannelFlowSource
                // A capacity of -3 is replaced by Channel.BUFFERED; every other value is used
                // unchanged.
                val capacity = if (flow.capacity == -3) Channel.BUFFERED else flow.capacity
                val producerBlock = CoroutineBlock(flow, 3)
                val channel = Channel<Any?>(capacity, flow.onBufferOverflow)
                // Merges the collecting scope's context with the flow's own context for the
                // producer.
                val context = scope.newCoroutineContext(flow.context)
                val producer = ProducerJob(context, channel)
                producer.start(CoroutineStart.ATOMIC, producer, producerBlock)
                collector.emitAll(producer)
                Unit
            }
            // Kind 5 writes the supplier's value into a shared ObjectRef, which the caller reads
            // after this block returns.
            5 -> {
                (argument as Ref.ObjectRef<Any?>).element = (target as SuspendSupplier).get()
                Unit
            }
            // Kind 6 reads the current state in the store's own scope context and emits its value
            // first, then follows later updates. A read error is rethrown, a final state ends the
            // flow without emitting, and an uninitialized or unread state raises
            // IllegalStateException.
            6 -> {
                val store = target as StoreImpl
                val collector = receiver as FlowCollector<Any?>
                val current = withContext(store.scope.coroutineContext, StoreLambda(store, 2)) as StoreState
                when (current) {
                    is DataState -> collector.emit(current.value)
                    is UninitializedState -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    is ReadErrorState -> throw current.error
                    is FinalState -> return Unit
                    is UnreadState -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    else -> throw NoWhenBranchMatchedException()
                }
                // Chains three FlowOperator stages over the cache's update flow: a start stage
                // with StoreLambda, a FlowPredicate stage and a stage given the state just
                // emitted. The result is then mapped, and a completion lambda for the store is
                // attached.
                val updates = store.cache.updates
                val startLambda = StoreLambda(store, 0)
                val started = FlowOperator(0, startLambda, updates)
                val predicate = FlowPredicate(2)
                val limited = FlowOperator(3, started, predicate)
                val skipBlock = SuspendBlock(current, 3)
                val skipped = FlowOperator(2, limited, skipBlock)
                val mapped = MappedFlow(1, skipped)
                val completion = CompletionLambda(store)
                val completing = CompletingFlow(mapped, completion)
                collector.emitAll(completing)
                Unit
            }
            // Kind 7 queues an update for the store's write actor and suspends until that update
            // is acknowledged. A DataState is passed on as an UnreadState with the same version,
            // while other states pass unchanged.
            7 -> {
                val store = argument as StoreImpl
                val scope = receiver as CoroutineScope
                val ack = CompletableDeferred<Any?>()
                val current = store.cache.current()
                val lastState = if (current is DataState) UnreadState(current.version) else current
                val message = UpdateMessage(target as suspend (Any?) -> Any?, ack, lastState, scope.coroutineContext)
                val actor = store.writeActor
                // trySend does not suspend. A closed queue rethrows its close cause, or
                // ClosedSendChannelException when it closed normally. Any other failure trips
                // check and raises IllegalStateException.
                val sendResult = actor.messageQueue.trySend(message)
                if (sendResult.isClosed) {
                    throw sendResult.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
                }
                check(sendResult.isSuccess)
                // Start the consumer only for the first pending message
                if (actor.remainingMessages.count.getAndIncrement() == 0) {
                    actor.scope.launch(block = CoroutineBlock(actor, 17))
                }
                // The value the acknowledgement completes with becomes the result of this block.
                ack.await()
            }
            8 -> {
                // Kind 8 processes one TaskEntry with the captured context and work queue.
                val task = receiver as TaskEntry
                Downloader.processTask(target as Context, task.taskId, argument as WorkQueue)
                Unit
            }
            // Kind 9 reads the first value of the data flow. It returns the stored value for the
            // key, or target as a default when the flow is empty, the stored preferences are null
            // or the key is absent.
            9 -> {
                val store = owner as PreferenceStore
                val preferences = store.dataStore.data.firstOrNull() as StoredPreferences?
                if (preferences != null) {
                    val value = preferences.get(argument as PreferenceKey)
                    if (value != null) {
                        return value
                    }
                }
                target
            }
            10 -> {
                val store = owner as PreferenceStore
                // Kind 10 writes target, a nullable Long, under the key through an edit.
                store.dataStore.edit(EditLambda(argument as PreferenceKey, target as Long?, 0))
            }
            // Kind 11 feeds the outcome of block into a future completer. A value is set on
            // success, and any other Throwable is set as the exception.
            11 -> {
                val completer = target as FutureCompleter
                val scope = receiver as CoroutineScope
                try {
                    val value = (argument as suspend (CoroutineScope) -> Any?).invoke(scope)
                    completer.set(value)
                } catch (e: CancellationException) {
                    // On cancellation the completer is marked as attempted first. Its references
                    // are cleared only if cancelling the underlying future succeeds.
                    completer.attemptedSetting = true
                    val future = completer.future
                    if (future != null && future.delegate.cancel(true)) {
                        completer.tag = null
                        completer.future = null
                        completer.cancellationFuture = null
                    }
                } catch (e: Throwable) {
                    completer.setException(e)
                }
                Unit
            }
            // Kind 12 produces network constraint states for a request. Without a request the
            // channel is closed at once. Otherwise a listener is registered: on API 30 and higher
            // through one shared default-network callback, below that through a callback per
            // request. awaitClose runs the matching removal when the flow is closed or cancelled.
            12 -> {
                val scope = receiver as ProducerJob
                val request = (argument as ConstraintSource).networkRequest()
                if (request == null) {
                    scope.channel.close(null)
                    return Unit
                }
                val job = scope.launch(block = CoroutineBlock(target as NetworkConstraintController, scope, 15))
                val listener = ConstraintListener(2, job, scope)
                val unregister: Any
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val connectivityManager = (target as NetworkConstraintController).connectivityManager
                    synchronized(SharedNetworkCallback.lock) {
                        val requests = SharedNetworkCallback.requests
                        // Emptiness is checked before the put, so only the first listener
                        // registers the shared callback.
                        val empty = requests.isEmpty()
                        requests.put(listener, request)
                        if (empty) {
                            WorkLogger.get().debug(ConstraintTrackingLog.TAG,
                                "NetworkRequestConstraintController register shared callback")
                            connectivityManager.registerDefaultNetworkCallback(SharedNetworkCallback)
                        }
                        WorkLogger.get().debug(ConstraintTrackingLog.TAG,
                            "NetworkRequestConstraintController send initial capabilities")
                        // Capabilities are cached once the shared callback has reported them
                        val capabilities: NetworkCapabilities?
                        if (SharedNetworkCallback.hasCapabilities) {
                            capabilities = SharedNetworkCallback.capabilities
                        } else {
                            capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                            SharedNetworkCallback.capabilities = capabilities
                            SharedNetworkCallback.hasCapabilities = true
                        }
                        // Sends an initial state right away: ConstraintsMet if the request can be
                        // satisfied by the capabilities, otherwise ConstraintsNotMet for connectivity.
                        listener.onConstraintState(
                            if (request.canBeSatisfiedBy(capabilities)) ConstraintsMet
                            else ConstraintsNotMet(STOP_REASON_CONSTRAINT_CONNECTIVITY))
                    }
                    unregister = CallbackRemoval(5, listener, connectivityManager)
                } else {
                    val connectivityManager = (target as NetworkConstraintController).connectivityManager
                    val callback = NetworkStateCallback(listener)
                    // The flag lets the later unregister step skip a callback that never got
                    // registered.
                    val registered = Ref.BooleanRef()
                    try {
                        WorkLogger.get().debug(ConstraintTrackingLog.TAG,
                            "NetworkRequestConstraintController register callback")
                        connectivityManager.registerNetworkCallback(request, callback)
                        registered.element = true
                    } catch (e: RuntimeException) {
                        // Only an exception whose class name ends in TooManyRequestsException is
                        // absorbed. It is reported as not met and the flow continues with no
                        // callback; any other RuntimeException propagates.
                        if (!e.javaClass.name.endsWith("TooManyRequestsException")) {
                            throw e
                        }
                        WorkLogger.get().error(ConstraintTrackingLog.TAG,
                            "NetworkRequestConstraintController couldn't register callback", e)
                        listener.onConstraintState(ConstraintsNotMet(STOP_REASON_CONSTRAINT_CONNECTIVITY))
                    }
                    unregister = CallbackUnregister(registered, connectivityManager, callback, 0)
                }
                // Suspends until the channel closes or the scope is cancelled, then runs the
                // removal action.
                scope.awaitClose(CloseAction(6, unregister))
                Unit
            }
            13 -> {
                // Kind 13 processes every task id of the captured group.
                val pendingResult = target as BroadcastReceiver.PendingResult
                try {
                    val taskIds = (argument as TaskGroup).tasks().map { it.taskId }
                    Downloader.processTasks(owner as Context, taskIds)
                } finally {
                    // finish runs in finally, so the broadcast's pending result is released even
                    // if processing throws.
                    pendingResult.finish()
                }
                Unit
            }
            14 -> {
                // Kind 14 waits 5 seconds and then, under the group mutex, removes the group only
                // when all its tasks have finished. With taskCount 3 and 3 finished it is removed;
                // with 2 finished it stays. A missing key is ignored.
                delay(5000L)
                val key = target as String
                TaskGroups.mutex.withLock {
                    val groups = TaskGroups.groups
                    val group = groups.get(key) as TaskGroup?
                    if (group != null && group.taskCount() == group.finishedTasks.size) {
                        groups.remove(key)
                    }
                }
                Unit
            }
            15 -> {
                // Kind 15 delivers each queued post on the main dispatcher and waits for its
                // delivery result.
                for (element in BackgroundPoster.queue) {
                    val post = element as BackgroundPost
                    val delivered = CompletableDeferred<Boolean>()
                    withContext(Dispatchers.Main, SuspendBlock(post, delivered, 7))
                    // While the force-fail flag is set, delivery counts as failed and the deferred
                    // is not awaited.
                    val success = if (!Downloader.forceFailPostOnBackgroundChannel) delivered.await() else false
                    // Results are reported on the IO dispatcher only for posts that carry a status
                    // or result callback.
                    if (post.statusCallback != null || post.resultCallback != null) {
                        BackgroundPoster.scope.launch(Dispatchers.IO, block = PostResultLambda(success, post))
                    }
                }
                Unit
            }
            16 -> {
                val scope = receiver as CoroutineScope
                val deferred = target as CompletableDeferred<Any?>
                val block = argument as suspend (CoroutineScope) -> Any?
                val outcome = runCatching { block(scope) }
                val error = outcome.exceptionOrNull()
                if (error == null) {
                    deferred.complete(outcome.getOrNull())
                } else {
                    deferred.completeExceptionally(error)
                }
                Unit
            }
            17 -> {
                val storage = owner as PreferencesStorage
                // Kind 17 stores the fixed prefix followed by the encoder's output for the list.
                val encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + storage.listEncoder.encode(target as List<*>)
                storage.putString(argument as String, encoded)
                Unit
            }
            18 -> {
                // Kind 18 suspends until cancelled; the finally block is what does the work.
                try {
                    awaitCancellation()
                } finally {
                    // Unless the shared flag is set, the holder's connection is disconnected, or
                    // target when the holder has none.
                    if (!(owner as Ref.BooleanRef).element) {
                        val connection = (argument as ConnectionHolder).connection
                        (connection ?: target as HttpURLConnection).disconnect()
                    }
                }
            }
            19 -> {
                val scope = receiver as ProducerJob
                val tracker = argument as WindowLayoutSource
                // Kind 19 registers a consumer that forwards layout changes into the producer
                // scope, using a direct executor, and removes it when the channel closes.
                val consumer = ChannelConsumer(1, scope)
                tracker.backend.registerLayoutChangeCallback(target as Activity, DirectExecutor(2), consumer)
                scope.awaitClose(ConsumerRemoval(tracker, consumer))
                Unit
            }
            20 -> {
                val spec = argument as WorkSpecification
                // Kind 20 collects the constraint states tracked for the spec into the listener,
                // suspending for as long as the flow runs.
                val flow = (owner as ConstraintsTracker).track(spec)
                flow.collect(StateCollector(2, target as ConstraintsListener, spec))
                Unit
            }
            else -> {
                // Worker start: an expedited spec below API 31 first runs a WorkLambda on the task
                // executor's main executor. Only then does startWork begin, and its future is
                // awaited for the result.
                val worker = argument as WorkerInstance
                val runner = owner as WorkerRunner
                val spec = runner.workSpec
                val context = runner.appContext
                val foregroundUpdates = target as ForegroundUpdates
                val taskExecutor = runner.taskExecutor
                if (spec.expedited && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    val executor = taskExecutor.mainExecutor
                    withContext(executor.asCoroutineDispatcher(),
                        WorkLambda(worker, spec, foregroundUpdates, context, 5))
                }
                WorkLogger.get().debug(WorkerExecution.TAG, "Starting work for " + spec.workerClassName)
                val future = worker.startWork()
                WorkerExecution.awaitResult(future, worker)
            }
        }
    }
}
