/*
 * Window layout changes as a flow, over the device's window backend.
 */
package unnamed

import android.app.Activity
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlinx.coroutines.flow.Flow

class WindowLayoutSource(@JvmField val backend: WindowBackend) {
    fun windowLayoutInfo(activity: Activity): Flow<Any?> = ChannelFlowSource(MethodCallHandler(this, activity, 19))
}

/** Kind 1 sends each layout into the producer. */
class ChannelConsumer(kind: Int, @JvmField val producer: ProducerJob) : Consumer<WindowLayout> {
    override fun accept(layout: WindowLayout) {
        producer.trySend(layout)
    }
}

class DirectExecutor(kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}

class ConsumerRemoval(@JvmField val source: WindowLayoutSource, @JvmField val consumer: ChannelConsumer) : () -> Unit {
    override fun invoke() = source.backend.unregisterLayoutChangeCallback(consumer)
}
