/*
 * Stand-ins for the Flutter host that loads this plugin; not part of the program. The engine would
 * run Dart; here the host (the example or a test) plays Dart's part by setting CallbackChannel.dart.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

class CallbackEngine(@JvmField val context: Context, @JvmField val registerPlugins: Boolean) {
    @JvmField val channels = mutableListOf<CallbackChannel>()
    @JvmField var destroyed = false

    /** Starts the dispatcher, which reports itself ready on each channel once the looper runs. */
    fun executeCallback(handle: Long) {
        Handler(Looper.getMainLooper()).post {
            channels.forEach { it.handler?.onMethodCall(MethodCall("callbackDispatcherReady", null), null) }
        }
    }

    fun destroy() {
        destroyed = true
    }
}

class CallbackChannel(engine: CallbackEngine?, @JvmField val name: String) {
    fun interface Handler {
        fun onMethodCall(call: MethodCall, result: MethodResult?)
    }

    @JvmField var handler: Handler? = null

    init {
        engine?.channels?.add(this)
    }

    fun setMethodCallHandler(h: Handler?) {
        handler = h
    }

    /** Hands the call to the Dart side; with none set it answers notImplemented. */
    fun invokeMethod(method: String, arguments: Any?, result: MethodResult?) {
        dart?.onMethodCall(MethodCall(method, arguments), result) ?: result?.notImplemented()
    }

    companion object {
        @JvmField var dart: Handler? = null
    }
}
