/*
 * Robolectric tests that drive the downloader through Host.call with method names and arguments,
 * as the host side would. They check the results returned and the status and progress posts
 * recorded in Host.posts. Task ids are checked by their last posted status: ends waits until the
 * latest status equals the given number, and running waits for a first progress update. setUp
 * clears Host.posts and Downloader.config, and tearDown idles, so settings and tasks do not leak
 * between tests.
 */
package unnamed

import android.app.Activity
import android.os.Environment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val downloader = Downloader(context, CallbackChannel(null, "background"))

    private fun call(method: String, arguments: Any? = null) = Host.call(downloader, method, arguments)

    private fun ends(taskId: String, status: Int) = assertTrue(Host.waitFor { Host.statuses(taskId).lastOrNull() == status })

    private fun running(taskId: String) = assertTrue(Host.waitFor { Host.statuses(taskId, "progressUpdate").isNotEmpty() })

    @Before
    fun setUp() {
        CallbackChannel.dart = Host.dart
        Host.posts.clear()
        Downloader.config.clear()
    }

    @After
    fun tearDown() = Host.idle(context)

    @Test
    fun startAnswersOnMethodResult() {
        // getTaskTimeout returns 540000L. An unknown method returns a notImplemented message
        // naming it.
        assertEquals(540000L, call("getTaskTimeout"))
        assertEquals("notImplemented: Method foo not implemented", call("foo"))
    }

    @Test
    fun enqueueDownloadsAndMissingUrlFails() {
        // A plain task posts status 1, then 2, ends with progress 1.0 and leaves a 1000-byte file
        // at d/t1.bin. A task built with "missing" ends with status 4.
        assertEquals(true, call("enqueue", Host.task("t1")))
        ends("t1", 2)
        assertEquals(listOf(1, 2), Host.statuses("t1"))
        assertEquals(1.0, Host.statuses("t1", "progressUpdate").last())
        assertEquals(1000L, File(context.filesDir, "d/t1.bin").length())
        call("enqueue", Host.task("t2", "missing"))
        ends("t2", 4)
    }

    @Test
    fun enqueueAllRemovesFinishedGroup() {
        // enqueueAll answers one Boolean per task. After both tasks finish, no group still holds
        // a1.
        assertEquals(listOf(true, true), call("enqueueAll", listOf(Host.task("a1"), Host.task("a2"))))
        ends("a1", 2)
        ends("a2", 2)
        assertTrue(Host.waitFor(8) { TaskGroups.groups.values.none { group -> group.tasks().any { it.taskId == "a1" } } })
    }

    @Test
    fun tasksAreListedAndStopped() {
        call("enqueue", Host.task("s1", "slow"))
        assertTrue((call("allTasks", "g") as List<*>).any { it.toString().contains("s1") })
        assertEquals(Host.task("s1", "slow"), call("taskForId", "s1"))
        assertEquals(null, call("taskForId", "none"))
        running("s1")
        // Cancelling by id ends with status 5, and killTaskWithId ends with status 4. reset
        // returns the number of tasks it stopped, here 2, and both end with status 5.
        call("cancelTasksWithIds", listOf("s1"))
        ends("s1", 5)
        call("enqueue", Host.task("s2", "slow"))
        running("s2")
        assertEquals(true, call("killTaskWithId", "s2"))
        ends("s2", 4)
        call("enqueueAll", listOf(Host.task("s3", "slow"), Host.task("s4", "slow")))
        assertEquals(2, call("reset", "g"))
        ends("s3", 5)
        ends("s4", 5)
    }

    @Test
    fun pausedDownloadPostsResumeData() {
        val temp = File(context.cacheDir, "temp").path
        // With a temp path configured, a paused task ends with status 7. Its resumeData post
        // carries a path under that directory and a positive Long.
        call("configTempFilePath", temp)
        call("enqueue", Host.task("p1", "slow"))
        running("p1")
        assertEquals(true, call("pause", "p1"))
        ends("p1", 7)
        val data = Host.posts.first { it.method == "resumeData" }.arguments as List<*>
        assertTrue(data[1].toString().startsWith(temp) && (data[2] as Long) > 0)
        call("enqueue", Host.task("p2", "slow"))
        running("p2")
        // pauseAll answers the ids it paused.
        assertEquals(listOf("p2"), call("pauseAll", "g"))
        ends("p2", 7)
    }

    @Test
    fun pauseOfUnownedIdGoesToLogicalHandler() {
        // pause of an id with no task still answers true. resumeLogicalTask answers true once for
        // it, then false.
        assertEquals(true, call("pause", "u1"))
        assertEquals(true, call("resumeLogicalTask", "u1"))
        assertEquals(false, call("resumeLogicalTask", "u1"))
        call("registerLogicalTaskHandler")
        // Once a handler is registered, pausing an unknown id is posted to the host as
        // pauseLogicalTask.
        assertEquals(true, call("pause", "u2"))
        assertTrue(Host.waitFor { Host.posts.any { it.method == "pauseLogicalTask" && it.arguments == listOf("u2") } })
        call("unregisterLogicalTaskHandler")
    }

    @Test
    fun popsAnswerUndeliveredUpdatesOnce() {
        // While posting is forced to fail, updates are kept. Each pop returns the held JSON once,
        // and "{}" afterwards.
        call("forceFailPostOnBackgroundChannel", true)
        call("enqueue", Host.task("f1"))
        Host.idle(context)
        call("forceFailPostOnBackgroundChannel", false)
        assertTrue((call("popStatusUpdates") as String).contains("\"f1\""))
        assertEquals("{}", call("popStatusUpdates"))
        assertTrue((call("popProgressUpdates") as String).contains("f1"))
        assertEquals("{}", call("popResumeData"))
    }

    @Test
    fun holdingQueueStartsNextTaskWhenOneEnds() {
        // With a holding queue of 1, h2 is tracked by HeldTasks right after enqueueAll. By the
        // time h2 ends with 2, h1's last status is already 2.
        call("configHoldingQueue", 1)
        call("enqueueAll", listOf(Host.task("h1", "slow"), Host.task("h2")))
        assertTrue(HeldTasks.isActive(context, "h2"))
        ends("h2", 2)
        assertEquals(2, Host.statuses("h1").last())
        call("configHoldingQueue", null)
    }

    @Test
    fun configValuesAreHonoured() {
        // A 1-unit request timeout fails the "late" task with status 4.
        call("configRequestTimeout", 1)
        call("enqueue", Host.task("c1", "late"))
        ends("c1", 4)
        // Through the local test server as a proxy, a request to an unresolvable host still
        // completes with status 2.
        call("configProxyAddress", "127.0.0.1")
        call("configProxyPort", Host.server.address.port)
        call("enqueue", """{"taskId":"c2","url":"http://downloads.invalid/file","filename":"c2","directory":"d"}""")
        ends("c2", 2)
        call("configUseExternalStorage", true)
        call("enqueue", Host.task("c3"))
        ends("c3", 2)
        assertTrue(File(context.getExternalFilesDir(null), "d/c3.bin").exists())
        // With skipExistingFiles set, enqueuing c3 again ends with status 4 because its file
        // exists. Requiring 1 shl 40 of free space also ends c4 with status 4.
        call("configSkipExistingFiles", true)
        call("enqueue", Host.task("c3"))
        ends("c3", 4)
        call("configCheckAvailableSpace", 1L shl 40)
        call("enqueue", Host.task("c4"))
        ends("c4", 4)
    }

    @Test
    fun filesMoveToSharedStorageAndOpen() {
        val file = File(context.filesDir, "m.txt").apply { writeText("m") }
        val arguments = listOf(file.path, Environment.DIRECTORY_DOWNLOADS, "sub")
        // pathInSharedStorage predicts the path that moveToSharedStorage returns, and the move
        // removes the source file.
        val path = call("pathInSharedStorage", arguments) as String
        assertEquals(path, call("moveToSharedStorage", arguments))
        assertTrue(File(path).exists() && !file.exists())
        // Opening the moved file starts a VIEW intent. Opening the old path, which no longer
        // exists, answers false.
        assertEquals(true, call("openFile", listOf(path, "text/plain")))
        assertEquals("android.intent.action.VIEW", shadowOf(context).nextStartedActivity.action)
        assertEquals(false, call("openFile", listOf(file.path, null)))
        // The suggested filename comes from the percent-decoded filename* parameter, then from a
        // quoted filename, and otherwise from the last URL segment.
        assertEquals("a b.txt", call("testSuggestedFilename", listOf("http://h/x", "attachment; filename*=UTF-8''a%20b.txt")))
        assertEquals("c.txt", call("testSuggestedFilename", listOf("http://h/x", "attachment; filename=\"c.txt\"")))
        assertEquals("y.bin", call("testSuggestedFilename", listOf("http://h/x/y.bin", "")))
    }

    @Test
    fun permissionsGoThroughActivity() {
        val permission = "android.permission.POST_NOTIFICATIONS"
        // Without the grant, both calls answer false. After the grant, permissionStatus answers
        // true, and requestPermission answers true once an activity is attached.
        assertEquals(false, call("permissionStatus", permission))
        assertEquals(false, call("requestPermission", permission))
        shadowOf(context).grantPermissions(permission)
        assertEquals(true, call("permissionStatus", permission))
        downloader.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(true, call("requestPermission", permission))
        assertEquals(false, call("shouldShowPermissionRationale", permission))
    }

    @Test
    fun chunkedTaskFollowsItsChunks() {
        // With 2 chunks, c1 at 0.5 gives the task 0.25. One finished chunk leaves the task at
        // status 1, and the second finishes it with 2. In k2, a single chunk ending with 4 ends
        // the whole task with 4.
        call("enqueue", Host.task("k1", extra = ""","chunks":2"""))
        call("chunkProgressUpdate", listOf("k1", "c1", 0.5))
        assertTrue(Host.waitFor { Host.statuses("k1", "progressUpdate") == listOf(0.25) })
        call("chunkStatusUpdate", listOf("k1", "c1", 2))
        assertEquals(listOf(1), Host.statuses("k1"))
        call("chunkStatusUpdate", listOf("k1", "c2", 2))
        ends("k1", 2)
        call("enqueue", Host.task("k2", extra = ""","chunks":2"""))
        call("chunkStatusUpdate", listOf("k2", "c1", 4))
        ends("k2", 4)
    }
}
