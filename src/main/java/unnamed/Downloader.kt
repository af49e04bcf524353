/*
 * The plugin's start: Flutter hands each method call to onMethodCall. Tasks are JSON objects; the
 * registries below track them from enqueue until a final status, and TaskWorker downloads them.
 */
package unnamed

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Constructing a Downloader makes it the companion's instance, so the most recently created one is
 * the one SuspendBlock kind 7 and others reach.
 */
class Downloader(@JvmField val applicationContext: Context, @JvmField val backgroundChannel: CallbackChannel?) {
    @JvmField var activity: Activity? = null
    /**
     * A SupervisorJob, so one failing method-call coroutine does not cancel the others.
     */
    @JvmField val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        instance = this
    }

    fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Returns at once; the answer is given later from a coroutine on the Default dispatcher.
        defaultScope.launch { MethodCallHandler(call, this@Downloader, result).invoke(this) }
    }

    fun onNewIntent(intent: Intent): Boolean {
        // Only intents with a taskId extra are handled, such as the one notify builds; a missing
        // state extra reads as 0.
        val taskId = intent.getStringExtra("taskId") ?: return false
        val state = intent.getIntExtra("state", 0)
        val ref = Ref.ObjectRef<Any?>()
        val tap = SuspendSupplier { MethodCallHandler(this, taskId, state, CompletableDeferred<Any?>()).invoke(null) }
        // runBlocking blocks the calling thread until the handler returns; the intent counts as
        // handled when ref was filled.
        runBlocking { MethodCallHandler(ref, tap, 5).invoke(this) }
        return ref.element != null
    }

    suspend fun enqueue(call: MethodCall): Any? {
        // The caller suspends on this deferred until the block, run in defaultScope, produces its
        // answer.
        val deferred = CompletableDeferred<Any?>()
        val block: suspend (CoroutineScope) -> Any? = {
            val task = TaskEntry(call.arguments as String)
            tasks[task.taskId] = task
            processTask(applicationContext, task.taskId, workQueue)
            true
        }
        defaultScope.launch { MethodCallHandler(deferred, block).invoke(this) }
        return deferred.await()
    }

    /**
     * Only a running worker can be killed; it is stopped with 4, the same status download reports
     * for a failure. Otherwise this gives false.
     */
    fun killTaskWithId(call: MethodCall) = WorkerTasks.workers[call.arguments as String]?.stop(4) ?: false

    private fun sharedFile(call: MethodCall): Pair<File, File> {
        // The arguments are [path, type, subdirectory]. The target is the public directory for
        // type, plus subdirectory (none when null), plus the source file's name.
        val (path, type, subdirectory) = call.arguments as List<*>
        val file = File(path as String)
        val directory = File(Environment.getExternalStoragePublicDirectory(type as String), subdirectory as String? ?: "")
        return Pair(file, File(directory, file.name))
    }

    fun pathInSharedStorage(call: MethodCall): String = sharedFile(call).second.path

    fun moveToSharedStorage(call: MethodCall): String? {
        val (file, destination) = sharedFile(call)
        if (!file.exists()) return null
        destination.parentFile?.mkdirs()
        // Copy then delete, rather than rename, so the move also works across file systems; an
        // existing destination is overwritten.
        file.copyTo(destination, true)
        file.delete()
        return destination.path
    }

    fun openFile(call: MethodCall): Boolean {
        val (path, mimeType) = call.arguments as List<*>
        val file = File(path as String)
        if (!file.exists()) return false
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not an activity.
        applicationContext.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType as String?)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }

    /** The name from Content-Disposition (filename* first), else the url's last path segment. */
    fun testSuggestedFilename(call: MethodCall): String {
        val (url, disposition) = call.arguments as List<*>
        val header = disposition as String? ?: ""
        // Example: filename*=UTF-8''na%20me.txt gives "na me.txt"; the first two groups skip the
        // charset and language.
        Regex("filename\\*=[^']*'[^']*'([^;]+)", RegexOption.IGNORE_CASE).find(header)?.let {
            return URLDecoder.decode(it.groupValues[1].trim(), "UTF-8")
        }
        // Quotes are optional, and the name stops at a quote or semicolon: filename="a.txt" gives
        // a.txt.
        Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(header)?.let { return it.groupValues[1].trim() }
        // Used when the header has no filename; a url without path segments gives "".
        return Uri.parse(url as String).lastPathSegment ?: ""
    }

    fun permissionStatus(call: MethodCall) =
        applicationContext.checkSelfPermission(call.arguments as String) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(call: MethodCall): Boolean {
        // Without an attached activity, no request can be made.
        val activity = activity ?: return false
        // True only means the request was shown; the grant arrives through the activity with
        // request code 373.
        activity.requestPermissions(arrayOf(call.arguments as String), 373)
        return true
    }

    fun shouldShowPermissionRationale(call: MethodCall) =
        activity?.shouldShowRequestPermissionRationale(call.arguments as String) ?: false

    /**
     * True only when the id was in the paused set.
     */
    fun resumeLogicalTask(call: MethodCall) = pausedIds.remove(call.arguments as String)

    fun configUseExternalStorage(call: MethodCall) = config(call)
    fun configUseCacheDir(call: MethodCall) = config(call)
    fun configRequestTimeout(call: MethodCall) = config(call)
    fun configCheckAvailableSpace(call: MethodCall) = config(call)
    fun configProxyAddress(call: MethodCall) = config(call)
    fun configProxyPort(call: MethodCall) = config(call)
    fun configForegroundFileSize(call: MethodCall) = config(call)
    /**
     * Ignores its caller's arguments and always stores true.
     */
    fun configBypassTLSCertificateValidation() = config(MethodCall("configBypassTLSCertificateValidation", true))
    fun configSkipExistingFiles(call: MethodCall) = config(call)
    fun configTempFilePath(call: MethodCall) = config(call)

    private fun config(call: MethodCall): Boolean {
        val value = call.arguments
        // A null argument removes the key, so absence means default; the keys are the method names
        // that processTask and TaskWorker read back.
        if (value == null) config.remove(call.method) else config[call.method] = value
        return true
    }

    companion object {
        @JvmField var instance: Downloader? = null
        @JvmField @Volatile var forceFailPostOnBackgroundChannel = false
        @JvmField @Volatile var requireWiFi = false
        @JvmField @Volatile var logicalTaskHandler = false
        /**
         * A limit of -1 means no limit, since processTask only checks limits of 0 or more.
         */
        @JvmField @Volatile var workQueue = WorkQueue(-1)
        @JvmField val tasks = ConcurrentHashMap<String, TaskEntry>()
        @JvmField val config = ConcurrentHashMap<String, Any>()
        @JvmField val pausedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Updates that Dart did not take, by post method and task id, for the pop calls. */
        @JvmField val kept = listOf("statusUpdate", "progressUpdate", "resumeData").associateWith { HashMap<String, Any?>() }

        /**
         * Null when no logical task handler is registered. Otherwise pausing posts
         * "pauseLogicalTask" and reports true without waiting for Dart.
         */
        fun taskPauser(context: Context): TaskPauser? = if (!logicalTaskHandler) null else TaskPauser {
            BackgroundPoster.send(context, BackgroundPost("pauseLogicalTask", listOf(it), null, null))
            true
        }

        fun rememberPaused(taskId: String) {
            pausedIds.add(taskId)
        }

        fun post(context: Context, method: String, task: TaskEntry, vararg values: Any?) {
            // Dart receives [task json, values...], for example [json, 5] for a cancelled status.
            val arguments = listOf(task.json, *values)
            val store = kept[method]
            // Only the kept methods get a callback. An undelivered post replaces any earlier kept
            // entry for the same task, under the map's lock because pop clears it concurrently.
            val keep = store?.let { { delivered: Boolean -> if (!delivered) synchronized(it) { it[task.taskId] = arguments } } }
            BackgroundPoster.send(context, BackgroundPost(method, arguments, keep, null))
        }

        fun pop(method: String): String {
            val store = kept.getValue(method)
            // Example: after one undelivered statusUpdate for t1, this returns {"t1":[json,5]},
            // and the next call returns "{}". getValue throws for a method that is not kept.
            return synchronized(store) { JSONObject(store as Map<*, *>).toString().also { store.clear() } }
        }

        fun processTask(context: Context, taskId: String, queue: WorkQueue) {
            val task = tasks[taskId] ?: return
            // Tasks split into more than one chunk bypass the worker limit and go to
            // ParallelTasks.
            if (task.chunks > 1) return ParallelTasks.start(context, task)
            // Only running workers count toward the limit. For example, with a limit of 2 and two
            // workers, a third task is held until finished frees a slot.
            if (queue.limit >= 0 && WorkerTasks.workers.size >= queue.limit) {
                HeldTasks.held[taskId] = task
                return
            }
            // The third argument only records whether a foreground file size is configured. WiFi
            // is required when set globally or by the task.
            val spec = WorkSpecification(taskId, TaskWorker::class.java.name, config.containsKey("configForegroundFileSize"),
                ConstraintSource(requireWiFi || task.requiresWiFi))
            // With a network requirement, PendingTasks waits for it; otherwise the worker starts
            // now.
            if (spec.constraints.networkRequest() != null) PendingTasks.start(context, spec) else startWorker(context, spec)
        }

        suspend fun processTasks(context: Context, taskIds: List<String>) =
            taskIds.mapNotNull { tasks[it] }.forEach { MethodCallHandler(workQueue, context, 8).invoke(it) }

        fun startWorker(context: Context, spec: WorkSpecification) {
            // Returns when the task is no longer registered. The worker is registered before
            // launch, so cancel and isActive see it at once.
            val worker = TaskWorker(context, tasks[spec.id] ?: return)
            WorkerTasks.workers[spec.id] = worker
            AppScope.instance.launch {
                // runCatching keeps the exceptions download throws for non-success outcomes from
                // reaching AppScope.
                runCatching { MethodCallHandler(WorkerRunner(context, spec, context), worker, ForegroundUpdates, 21).invoke(this) }
            }
        }

        /**
         * Clears the task from the registries, marks it done in its group, then lets the oldest
         * held task take the freed slot.
         */
        fun finished(context: Context, task: TaskEntry) {
            tasks.remove(task.taskId)
            WorkerTasks.workers.remove(task.taskId)
            AppScope.instance.launch { TaskGroups.finish(task.taskId) }
            HeldTasks.next(context)
        }

        fun cancel(context: Context, taskId: String): Boolean {
            // A running worker reports its own status when it stops, so nothing is posted here.
            WorkerTasks.workers[taskId]?.let { return it.stop(5) }
            if (ParallelTasks.end(taskId, 5)) return true
            // Held tasks are checked first, then pending ones, whose waiting job is cancelled;
            // only these two paths post status 5 here.
            val task = HeldTasks.held.remove(taskId) ?: PendingTasks.jobs.remove(taskId)?.let { it.cancel(); tasks[taskId] } ?: return false
            post(context, "statusUpdate", task, 5)
            finished(context, task)
            return true
        }

        fun isActive(context: Context, taskId: String) = WorkerTasks.isActive(context, taskId) ||
            ParallelTasks.isActive(context, taskId) || HeldTasks.isActive(context, taskId) || PendingTasks.isActive(context, taskId)

        /**
         * The request code and the notification id are both the task id's hash, so each new status
         * replaces the task's earlier notification.
         */
        fun notify(context: Context, task: TaskEntry, status: Int) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later a channel is required; creating one that already exists
                // changes nothing.
                manager.createNotificationChannel(NotificationChannel("downloader", "Downloads", NotificationManager.IMPORTANCE_LOW))
                Notification.Builder(context, "downloader")
            } else Notification.Builder(context)
            // The extras are the ones onNewIntent reads back when the notification is tapped;
            // ACTION_MAIN is used when the package has no launch intent.
            val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)).putExtra("taskId", task.taskId).putExtra("state", status)
            val tap = PendingIntent.getActivity(context, task.taskId.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            manager.notify(task.taskId.hashCode(), builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(task.filename).setContentText("Status $status").setContentIntent(tap).build())
        }
    }
}

fun interface TaskPauser {
    fun pause(taskId: String): Boolean?
}

class WorkQueue(@JvmField val limit: Int)

/**
 * getString throws when taskId is missing. The other fields default to "", with group "default"
 * and chunks 1.
 */
class TaskEntry(@JvmField val json: String) {
    private val fields = JSONObject(json)
    @JvmField val taskId: String = fields.getString("taskId")
    @JvmField val url: String = fields.optString("url")
    @JvmField val filename: String = fields.optString("filename")
    @JvmField val directory: String = fields.optString("directory")
    @JvmField val group: String = fields.optString("group", "default")
    @JvmField val requiresWiFi = fields.optBoolean("requiresWiFi")
    @JvmField val chunks = fields.optInt("chunks", 1)
}

class TaskGroup(name: String, @JvmField val entries: List<TaskEntry>) {
    /**
     * The name argument is not stored; finishedTasks is synchronized because finish can add from
     * several coroutines.
     */
    @JvmField val finishedTasks: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun tasks() = entries

    fun taskCount() = entries.size
}

object TaskGroups {
    @JvmField val mutex = Mutex()
    @JvmField val groups = HashMap<String, TaskGroup>()

    /**
     * add returns false for a repeat, so each task counts once. The group's kind 14 handler
     * launches when the count reaches the size: for a group of 3, on the third distinct finish.
     * Groups are not removed here.
     */
    suspend fun finish(taskId: String) = mutex.withLock {
        groups.forEach { (key, group) ->
            if (group.entries.any { it.taskId == taskId } && group.finishedTasks.add(taskId) &&
                group.finishedTasks.size == group.taskCount()) AppScope.instance.launch { MethodCallHandler(key, 14).invoke(this) }
        }
    }
}

class TaskGroupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns. The group is null when the
        // extra is missing or unknown.
        val pendingResult = goAsync()
        val group = TaskGroups.groups[intent.getStringExtra("group")]
        AppScope.instance.launch { MethodCallHandler(context, group, pendingResult, 13).invoke(this) }
    }
}

class EnqueueAllLambda(@JvmField val downloader: Downloader, @JvmField val call: MethodCall) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // All tasks are registered before the group is created and processing begins, so
        // processTasks finds each id.
        val entries = (call.arguments as List<*>).map { TaskEntry(it as String) }
        entries.forEach { Downloader.tasks[it.taskId] = it }
        val key = UUID.randomUUID().toString()
        TaskGroups.mutex.withLock { TaskGroups.groups[key] = TaskGroup(key, entries) }
        Downloader.processTasks(downloader.applicationContext, entries.map { it.taskId })
        // One true per entry, whatever processing did.
        return entries.map { true }
    }
}

class AllTasksLambda(downloader: Downloader, @JvmField val call: MethodCall) : suspend (CoroutineScope) -> Any? {
    /**
     * Returns the JSON of every registered task whose group equals the argument.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = Downloader.tasks.values.filter { it.group == call.arguments }.map { it.json }
}

class TaskForIdLambda(downloader: Downloader, @JvmField val call: MethodCall) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = Downloader.tasks[call.arguments as String]?.json
}

class ResetLambda(@JvmField val downloader: Downloader, @JvmField val call: MethodCall) : suspend (CoroutineScope) -> Any? {
    /**
     * Counts only the group's tasks that cancel actually stopped.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = Downloader.tasks.values.filter { it.group == call.arguments }
        .count { Downloader.cancel(downloader.applicationContext, it.taskId) }
}

/** Pauses the group's tasks (all tasks without a group) and answers the ids paused. */
class PauseAllLambda(@JvmField val downloader: Downloader, @JvmField val call: MethodCall) : suspend (CoroutineScope) -> Any? {
    /**
     * Each pause goes through a synthesized "pause" call; only ids whose answer is exactly true
     * are returned.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = Downloader.tasks.values
        .filter { (call.arguments == null || it.group == call.arguments) && Downloader.isActive(downloader.applicationContext, it.taskId) }
        .map { it.taskId }.filter { MethodCallHandler(downloader, MethodCall("pause", it)).invoke(scope) == true }
}

/** Kind 1 answers the WiFi setting; 2, 3 and 4 pop the kept progress, resume and status updates. */
class DownloaderLambda(downloader: Downloader, @JvmField val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        1 -> Downloader.requireWiFi
        2 -> Downloader.pop("progressUpdate")
        3 -> Downloader.pop("resumeData")
        else -> Downloader.pop("statusUpdate")
    }
}

/** Kind 0 cancels tasks, 1 sets the holding queue, 2 moves a file to shared storage, 3 sets requireWiFi. */
class TaskCallLambda(@JvmField val call: MethodCall, @JvmField val downloader: Downloader, @JvmField val kind: Int) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        // Gives true whatever the individual cancel results were.
        0 -> (call.arguments as List<*>).map { Downloader.cancel(downloader.applicationContext, it as String) }.let { true }
        // A null argument restores -1, meaning no limit.
        1 -> true.also { Downloader.workQueue = WorkQueue((call.arguments as Number?)?.toInt() ?: -1) }
        2 -> downloader.moveToSharedStorage(call)
        else -> true.also { Downloader.requireWiFi = call.arguments as Boolean }
    }
}

/** Kind 9 and 10 register and unregister the logical task handler; 11 updates a task's notification. */
class CallLambda(@JvmField val call: MethodCall, @JvmField val downloader: Downloader, @JvmField val kind: Int) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        9 -> true.also { Downloader.logicalTaskHandler = true }
        10 -> true.also { Downloader.logicalTaskHandler = false }
        else -> {
            // The arguments are [task json, status].
            val (json, status) = call.arguments as List<*>
            Downloader.notify(downloader.applicationContext, TaskEntry(json as String), (status as Number).toInt())
            true
        }
    }
}

class ChunkProgressLambda(@JvmField val call: MethodCall, kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = ParallelTasks.chunkProgress(call)
}

object WorkerTasks {
    @JvmField val workers = ConcurrentHashMap<String, TaskWorker>()

    /**
     * A task counts as active from startWorker until finished removes it.
     */
    fun isActive(context: Context, taskId: String) = workers.containsKey(taskId)

    /**
     * Status 7 makes download keep the partial file and post resumeData.
     */
    fun pause(context: Context, taskId: String) = workers[taskId]?.stop(7) ?: false
}

object ParallelTasks {
    @JvmField val tasks = ConcurrentHashMap<String, TaskEntry>()
    private val chunkStatus = ConcurrentHashMap<String, MutableMap<Any?, Int>>()
    private val chunkProgress = ConcurrentHashMap<String, MutableMap<Any?, Double>>()
    /**
     * Set in start. end and chunkProgress reach it only for tasks that start added.
     */
    private lateinit var context: Context

    fun start(context: Context, task: TaskEntry) {
        this.context = context
        tasks[task.taskId] = task
        // Posts status 1, the same running status TaskWorker posts at the start of a download.
        Downloader.post(context, "statusUpdate", task, 1)
    }

    fun isActive(context: Context, taskId: String) = tasks.containsKey(taskId)

    fun pause(context: Context, taskId: String) = end(taskId, 7)

    fun end(taskId: String, status: Int): Boolean {
        // Gives false for an unknown or already ended task, so a task is ended once.
        val task = tasks.remove(taskId) ?: return false
        chunkStatus.remove(taskId)
        chunkProgress.remove(taskId)
        Downloader.post(context, "statusUpdate", task, status)
        Downloader.finished(context, task)
        return true
    }

    fun chunkStatus(call: MethodCall) {
        val (taskId, chunkId, status) = call.arguments as List<*>
        val task = tasks[taskId] ?: return
        val statuses = chunkStatus.getOrPut(task.taskId) { ConcurrentHashMap() }
        statuses[chunkId] = (status as Number).toInt()
        // One chunk at 4 fails the whole task. Otherwise, it succeeds when the count of chunks at
        // 2 equals chunks: with 3 chunks, {a=2, b=2, c=2} ends with 2. A repeated chunk id
        // overwrites its status, so it is not counted twice.
        if (status.toInt() == 4) end(task.taskId, 4)
        else if (statuses.values.count { it == 2 } == task.chunks) end(task.taskId, 2)
    }

    fun chunkProgress(call: MethodCall): Any? {
        val (taskId, chunkId, progress) = call.arguments as List<*>
        val task = tasks[taskId] ?: return null
        val progresses = chunkProgress.getOrPut(task.taskId) { ConcurrentHashMap() }
        progresses[chunkId] = (progress as Number).toDouble()
        // Chunks not yet reported count as 0. With 2 chunks and one at 0.5, the posted progress is
        // 0.25.
        Downloader.post(context, "progressUpdate", task, progresses.values.sum() / task.chunks)
        return null
    }
}

object HeldTasks {
    /**
     * Insertion-ordered, so next starts the oldest held task first.
     */
    @JvmField val held: MutableMap<String, TaskEntry> = Collections.synchronizedMap(LinkedHashMap())

    fun isActive(context: Context, taskId: String) = held.containsKey(taskId)

    fun pause(context: Context, taskId: String): Boolean {
        // The task stays in Downloader.tasks; only its held slot is removed.
        val task = held.remove(taskId) ?: return false
        Downloader.post(context, "statusUpdate", task, 7)
        return true
    }

    fun next(context: Context) {
        // Read and removal happen under the map's lock, so two concurrent next calls cannot take
        // the same task.
        val taskId = synchronized(held) { held.keys.firstOrNull()?.also { held.remove(it) } } ?: return
        // The task may be held again if the worker limit is still reached.
        Downloader.processTask(context, taskId, Downloader.workQueue)
    }
}

object PendingTasks : ConstraintsListener {
    @JvmField val jobs = ConcurrentHashMap<String, Job>()
    private lateinit var context: Context

    fun isActive(context: Context, taskId: String) = jobs.containsKey(taskId)

    fun start(context: Context, spec: WorkSpecification) {
        this.context = context
        val tracker = ConstraintsTracker(listOf(NetworkConstraintController(context.getSystemService(ConnectivityManager::class.java)!!)))
        // The job is created lazily and put in jobs before it starts, so an immediate constraints
        // callback finds it there.
        val job = AppScope.instance.launch(start = CoroutineStart.LAZY) { MethodCallHandler(tracker, spec, this@PendingTasks, 20).invoke(this) }
        jobs[spec.id] = job
        job.start()
    }

    override fun onConstraintsStateChanged(spec: WorkSpecification, state: Any?) {
        // Removal succeeds at most once, so a repeated ConstraintsMet does not start a second
        // worker; other states are ignored.
        if (state == ConstraintsMet) jobs.remove(spec.id)?.let {
            it.cancel()
            Downloader.startWorker(context, spec)
        }
    }
}

class ConnectionHolder(@JvmField val connection: HttpURLConnection?)

class TaskWorker(@JvmField val context: Context, @JvmField val task: TaskEntry) : WorkerInstance {
    /**
     * 0 means not stopped; any other value is the status download reports.
     */
    @Volatile @JvmField var stopStatus = 0
    @Volatile private var job: Job? = null

    override fun startWork(): ListenableFuture<Any?> {
        val completer = FutureCompleter()
        val future = completer.future!!
        val block: suspend (CoroutineScope) -> Any? = { download(it) }
        // The job is kept so stop can cancel the download.
        job = AppScope.instance.launch(Dispatchers.IO) { MethodCallHandler(block, completer, 11).invoke(this) }
        return future
    }

    fun stop(status: Int): Boolean {
        // The status is set before cancelling, so download reports it when the cancellation
        // surfaces; this gives true even when no job has started yet.
        stopStatus = status
        job?.cancel()
        return true
    }

    /**
     * Only an exact true picks the external directory, which can be null, and the callers' !! then
     * throws.
     */
    private fun directory(useKey: String, external: File?, default: File) = if (Downloader.config[useKey] == true) external else default

    private suspend fun download(scope: CoroutineScope): Any? {
        val config = Downloader.config
        val base = directory("configUseExternalStorage", context.getExternalFilesDir(null), context.filesDir)!!
        val destination = File(File(base, task.directory), task.filename)
        // An explicit temp file path wins over the cache-dir setting.
        val tempDirectory = (config["configTempFilePath"] as String?)?.let { File(it) }
            ?: directory("configUseCacheDir", context.cacheDir, context.filesDir)!!
        // The temp name depends only on the task id, so the path posted as resumeData is stable.
        val temp = File(tempDirectory, task.taskId + ".part")
        var bytes = 0L
        var failure: Exception? = null
        Downloader.post(context, "statusUpdate", task, 1)
        val status = try {
            // A skipped existing file throws, so it ends as a failure with status 4.
            if (config["configSkipExistingFiles"] == true && destination.exists()) throw IOException("$destination exists")
            val proxyAddress = config["configProxyAddress"] as String?
            val proxy = if (proxyAddress == null) Proxy.NO_PROXY else
                Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyAddress, (config["configProxyPort"] as Number? ?: 80).toInt()))
            val connection = URL(task.url).openConnection(proxy) as HttpURLConnection
            (config["configRequestTimeout"] as Number?)?.let {
                // The timeout is configured in seconds: 30 becomes 30000 ms.
                connection.connectTimeout = it.toInt() * 1000
                connection.readTimeout = it.toInt() * 1000
            }
            if (connection is HttpsURLConnection && config["configBypassTLSCertificateValidation"] == true) trustAll(connection)
            val done = Ref.BooleanRef()
            // UNDISPATCHED makes the watcher begin before the request is made; done later tells it
            // whether the download ended without a stop.
            val watcher = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                MethodCallHandler(done, ConnectionHolder(connection), connection, 18).invoke(this)
            }
            try {
                if (stopStatus != 0) throw IOException("Stopped")
                // Reading responseCode sends the request; any non-2xx code ends with status 4.
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                val length = connection.contentLengthLong
                val minimumFree = (config["configCheckAvailableSpace"] as Number?)?.toLong()
                // The space setting is in megabytes: 100 needs 104857600 bytes left after the
                // download. An unknown length (-1) adds one byte.
                if (minimumFree != null && base.usableSpace - length < minimumFree shl 20) throw IOException("Not enough space")
                tempDirectory.mkdirs()
                var reported = 0.0
                connection.inputStream.use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            bytes += count
                            // Progress is posted once per gain of at least a tenth: with length
                            // 1000, at 100, 200 and so on bytes. An unknown length posts none.
                            if (length > 0 && bytes.toDouble() / length - reported >= 0.1) {
                                reported = bytes.toDouble() / length
                                Downloader.post(context, "progressUpdate", task, reported)
                            }
                        }
                    }
                }
                // A stop during the last read still keeps the file from reaching the destination.
                if (stopStatus != 0) throw IOException("Stopped")
                destination.parentFile?.mkdirs()
                temp.copyTo(destination, true)
                temp.delete()
                2
            } finally {
                // Runs on success and failure, so the watcher is always cancelled before status is
                // chosen.
                done.element = stopStatus == 0
                watcher.cancel()
            }
        } catch (e: Exception) {
            failure = e
            // Failures give 4 unless a stop set its own status: 5 for cancel, 7 for pause, 4 for
            // kill.
            if (stopStatus == 0) 4 else stopStatus
        }
        // Only a pause keeps the temp file, posting its path and byte count; every other outcome
        // deletes it.
        if (status == 7) Downloader.post(context, "resumeData", task, temp.path, bytes) else temp.delete()
        Downloader.post(context, "statusUpdate", task, status)
        Downloader.finished(context, task)
        if (status == 2) return status
        // Success returns 2. A stop throws CancellationException; any other failure rethrows the
        // caught exception.
        throw if (stopStatus != 0) CancellationException("Task stopped with status $stopStatus") else failure!!
    }

    private fun trustAll(connection: HttpsURLConnection) {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }.socketFactory
        connection.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
    }
}

class PreferencesStorage(context: Context) {
    private val preferences = context.getSharedPreferences("downloader", Context.MODE_PRIVATE)
    @JvmField val listEncoder = ListEncoder()

    /**
     * apply writes asynchronously.
     */
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}

class ListEncoder {
    fun encode(list: List<*>): String {
        val bytes = ByteArrayOutputStream()
        // The list is copied into an ArrayList so a serializable list is written. Every element
        // must be serializable, or writeObject throws.
        ObjectOutputStream(bytes).use { it.writeObject(ArrayList(list)) }
        return Base64.getEncoder().encodeToString(bytes.toByteArray())
    }
}
