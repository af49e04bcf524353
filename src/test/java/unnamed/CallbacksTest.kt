/*
 * Robolectric tests for the callback path between the downloader and the host side: the stored
 * dispatcher handle, the shared callback engine's reference counting and delayed teardown, the
 * wait for a dispatcher that never reports, delivery when no background channel exists,
 * notification taps and service binding outcomes. setUp installs the Host stub and registers
 * handle 5 before each test. Suspending calls go through background, which runs them on another
 * thread and waits for their result with Host.waitFor.
 */
package unnamed

import android.app.NotificationManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    private val context = RuntimeEnvironment.getApplication()
    private val downloader = Downloader(context, null)
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** Runs a suspending call on another thread while the main looper runs. */
    private fun <T> background(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runCatching captures a failure, so getOrThrow rethrows it on the test thread instead of
        // losing it on the worker thread.
        Thread { result = runCatching { runBlocking { block() } } }.start()
        check(Host.waitFor(40) { result != null })
        return result!!.getOrThrow()
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("Callbacks").any { it.msg.contains(text) }

    @Before
    fun setUp() {
        CallbackChannel.dart = Host.dart
        Host.posts.clear()
        Host.call(downloader, "registerCallbackDispatcher", 5)
    }

    @Test
    fun dispatcherHandleIsStoredAndRead() {
        // The stored handle reads back as 5L. After registering null, it reads -1L, and initialize
        // then returns null and logs why.
        assertEquals(5L, background { ContextTask(context, null, 0).invoke(null) })
        Host.call(downloader, "registerCallbackDispatcher", null)
        assertEquals(-1L, background { ContextTask(context, null, 0).invoke(null) })
        assertEquals(null, background { CallbackInitializer(false).initialize(context) })
        assertTrue(logged("without registered callbackDispatcherRawHandle"))
    }

    @Test
    fun engineIsSharedAndDestroyedWhenIdle() {
        val initializer = CallbackInitializer(true)
        // Two initialize calls share one channel and raise refCount to 2.
        val channel = background { initializer.initialize(context) }
        assertSame(channel, background { initializer.initialize(context) })
        assertEquals(2, (initializer.refCount as AtomicInteger).get())
        val engine = initializer.callbackKey as CallbackEngine
        // Dropping both references schedules a cleanup job rather than destroying the engine at
        // once.
        background { initializer.releaseRef(); initializer.releaseRef() }
        val cleanup = initializer.engine as Job
        // Initializing again before the cleanup runs cancels it, and the engine survives.
        assertSame(channel, background { initializer.initialize(context) })
        assertTrue(cleanup.isCancelled && !engine.destroyed)
        // The last release lets the cleanup run: the engine is destroyed and callbackHandle is
        // cleared.
        background { initializer.releaseRef() }
        assertTrue(Host.waitFor(35) { engine.destroyed })
        assertEquals(null, initializer.callbackHandle)
        assertTrue(logged("Destroying idle callback FlutterEngine (registerPlugins=true)"))
    }

    @Test
    fun dispatcherThatNeverReportsTimesOut() {
        val answer = Thread { runBlocking { CallbackInitializer(false).initialize(context) } }
        answer.start()
        // Waits until the initializing thread has posted work to the main looper, runs that one
        // task, then allows up to 20000 ms for the timeout to be logged.
        while (mainLooper.isIdle) Thread.sleep(20)
        mainLooper.runOneTask()
        answer.join(20000)
        assertTrue(logged("Timed out waiting for callbackDispatcherReady"))
    }

    @Test
    fun postsWithoutBackgroundChannelUseTheEngine() {
        Host.call(downloader, "enqueue", Host.task("b1"))
        // With handle 5 registered, b1 reaches status 2, and the engine's refCount falls back to 0
        // afterwards.
        assertTrue(Host.waitFor { Host.statuses("b1").lastOrNull() == 2 })
        assertTrue(Host.waitFor { (BackgroundPoster.callbacks!!.refCount as AtomicInteger).get() == 0 })
        // With the dispatcher cleared, b2's status updates are kept for popStatusUpdates.
        Host.call(downloader, "registerCallbackDispatcher", null)
        Host.call(downloader, "enqueue", Host.task("b2"))
        Host.idle(context)
        assertTrue((Host.call(downloader, "popStatusUpdates") as String).contains("b2"))
    }

    @Test
    fun notificationTapGoesToDart() {
        val downloader = Downloader(context, CallbackChannel(null, "background"))
        // The notification shows "Status 1", and its tap intent is posted with the task id and the
        // status. A downloader without a background channel refuses the same intent.
        assertEquals(true, Host.call(downloader, "updateNotification", listOf(Host.task("n1"), 1)))
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Status 1", shadowOf(notification).contentText)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertTrue(downloader.onNewIntent(intent))
        assertEquals(listOf("n1", 1), Host.posts.last().arguments)
        assertFalse(Downloader(context, null).onNewIntent(intent))
    }

    @Test
    fun serviceBindingOutcomeReachesClient() {
        val client = ManagedClient()
        val key = ClientKey()
        val manager = ClientManager(Handler(Looper.getMainLooper()), mutableMapOf(key to client))
        // Only the outcome keyed to the client in the manager's map reaches it. The second key has
        // no client, so code 4 goes nowhere and the client keeps code 3 once the looper idles.
        CallbackInitializer(manager, null, key).postRegistration(ConnectionOutcome(3))
        CallbackInitializer(manager, null, ClientKey()).postRegistration(ConnectionOutcome(4))
        mainLooper.idle()
        assertEquals(3, client.outcome!!.code)
    }
}
