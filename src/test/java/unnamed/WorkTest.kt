/*
 * Robolectric tests for waiting on network constraints, worker outcomes and broadcasts for task
 * groups. setUp routes every callback to Host.dart and makes the shadow ConnectivityManager report
 * an active network with internet only. Tests then trigger network changes by calling the shadow's
 * registered callbacks directly, and read task states from Host.statuses. Status 2 is the final
 * state each happy path waits for.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WorkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    private val downloader = Downloader(context, CallbackChannel(null, "background"))

    /**
     * Builds shadow capabilities: the given ones plus a fixed set of four more.
     */
    private fun network(vararg capabilities: Int) = ShadowNetworkCapabilities.newInstance().also { network ->
        (capabilities.toList() + listOf(13, 14, 15, 28)).forEach { shadowOf(network).addCapability(it) }
    }

    @Before
    fun setUp() {
        CallbackChannel.dart = Host.dart
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, network(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    }

    @Test
    fun wifiTaskWaitsForUnmeteredNetwork() {
        // Set before enqueueing, so the task has to wait for an unmetered network.
        Host.call(downloader, "requireWiFi", true)
        assertEquals(true, Host.call(downloader, "getRequireWiFiSetting"))
        Host.call(downloader, "enqueue", Host.task("w1"))
        // A registered network callback shows that the task is waiting on the constraint.
        assertTrue(Host.waitFor { shadowOf(manager).networkCallbacks.isNotEmpty() })
        // Pausing a task that is still waiting answers false.
        assertEquals(false, Host.call(downloader, "pause", "w1"))
        val unmetered = network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Delivers the unmetered capabilities to every registered callback.
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, unmetered) }
        assertTrue(Host.waitFor { Host.statuses("w1").lastOrNull() == 2 })
        // The callback is removed once the constraint has been met.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        // Turns the setting back off after the check.
        Host.call(downloader, "requireWiFi", false)
    }

    @Test
    fun controllersReportStatesAndUnregister() = runBlocking {
        val controller = NetworkConstraintController(manager, 10)
        // The tracking flow reports ConstraintsNotMet(7) at once, and first() cancels it.
        assertEquals(ConstraintsNotMet(7), controller.track(ConstraintSource(true)).first())
        // Cancelling the tracking flow unregisters its network callback.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        // The false source yields a flow that completes without emitting.
        assertEquals(listOf<Any?>(), controller.track(ConstraintSource(false)).toList())
        // Runs the controller with 15 through a channel-backed flow; it still reports 7.
        val silent = ChannelFlowSource({ CoroutineBlock(controller, it, 15).invoke(it) })
        assertEquals(ConstraintsNotMet(7), silent.first())
    }

    @Test
    fun workerFutureCarriesOutcome() {
        val spec = WorkSpecification("o1", "TaskWorker", true, ConstraintSource(false))
        val worker = TaskWorker(context, TaskEntry(Host.task("o1")))
        // Runs the worker to completion through the runner and expects outcome 2.
        assertEquals(2, runBlocking { MethodCallHandler(WorkerRunner(context, spec, context), worker, ForegroundUpdates, 21).invoke(this) })
        // A 404 from /missing makes the worker's future fail.
        val failed = TaskWorker(context, TaskEntry(Host.task("o2", "missing"))).startWork()
        assertThrows(ExecutionException::class.java) { failed.get(10, TimeUnit.SECONDS) }
        val slow = TaskWorker(context, TaskEntry(Host.task("o3", "slow")))
        val future = slow.startWork()
        // Leaves time for the slow body to start, about 3 of its 100 ms chunks.
        Thread.sleep(300)
        // Stopping the worker cancels its future.
        slow.stop(5)
        assertTrue(Host.waitFor { future.isCancelled })
    }

    @Test
    fun groupBroadcastProcessesItsTasks() {
        val task = TaskEntry(Host.task("r1"))
        // The task and its group are put in the shared maps before the broadcast.
        Downloader.tasks["r1"] = task
        TaskGroups.groups["rg"] = TaskGroup("rg", listOf(task))
        context.registerReceiver(TaskGroupReceiver(), IntentFilter("unnamed.GROUP"), Context.RECEIVER_NOT_EXPORTED)
        // setPackage keeps the broadcast inside the app, which the unexported receiver requires.
        context.sendBroadcast(Intent("unnamed.GROUP").putExtra("group", "rg").setPackage(context.packageName))
        // The receiver runs the group's task through to state 2.
        assertTrue(Host.waitFor { Host.statuses("r1").lastOrNull() == 2 })
    }
}
