/*
 * Stand-in for androidx.window's device backend (a device, not served); not part of the program.
 * A plain device with no fold reports a layout with no display features at once.
 */
package unnamed

import android.app.Activity
import java.util.concurrent.Executor
import java.util.function.Consumer

class WindowLayout(@JvmField val displayFeatures: List<Any>)

class WindowBackend {
    @JvmField val consumers = mutableListOf<Consumer<WindowLayout>>()

    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, consumer: Consumer<WindowLayout>) {
        consumers.add(consumer)
        executor.execute { consumer.accept(WindowLayout(emptyList())) }
    }

    fun unregisterLayoutChangeCallback(consumer: Consumer<WindowLayout>) {
        consumers.remove(consumer)
    }
}
