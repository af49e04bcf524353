/* The example: plays Flutter's part, sending the method calls of the file named by -Dcalls. */
package unnamed

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Turns one argument text into a call argument: empty gives null, and a leading "[" parses a
     * JSON array into a List whose object items stay JSON strings. "true" or "false" gives a
     * Boolean, and anything else becomes a Long, then a Double, else the raw text, so "42" gives
     * 42L, "1.5" gives 1.5 and a task's "{...}" stays a String.
     */
    private fun value(text: String): Any? = when {
        text.isEmpty() -> null
        text.startsWith("[") -> JSONArray(text).let { array -> List(array.length()) { array.get(it).let { v -> if (v is JSONObject) v.toString() else v } } }
        text == "true" || text == "false" -> text.toBoolean()
        else -> text.toLongOrNull() ?: text.toDoubleOrNull() ?: text
    }

    @Test
    fun run() {
        // With no usable calls property the test returns at once and passes without sending
        // anything.
        val calls = System.getProperty("calls")?.takeUnless { it.isBlank() || it.startsWith("$") } ?: return
        // Plays the Dart side: prints each callback and answers it with true.
        CallbackChannel.dart = CallbackChannel.Handler { call, result ->
            println("dart <- ${call.method} ${call.arguments}")
            result?.success(true)
        }
        val context = RuntimeEnvironment.getApplication()
        val downloader = Downloader(context, CallbackChannel(null, "downloader/background"))
        // Each non-blank line is a method name, a tab and the argument text; a line with no tab
        // sends a null argument.
        File(calls).readLines().filter { it.isNotBlank() }.forEach {
            println("${it.substringBefore('\t')} -> ${Host.call(downloader, it.substringBefore('\t'), value(it.substringAfter('\t', "")))}")
        }
        // Waits for running tasks before listing what they wrote.
        Host.idle(context)
        // Lists only files in subdirectories of filesDir.
        context.filesDir.walk().filter { it.isFile && it.parentFile != context.filesDir }.forEach { println("file ${it.path}: ${it.length()} bytes") }
    }
}
