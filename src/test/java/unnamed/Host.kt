/*
 * Shared harness for the Robolectric tests. It runs a local HTTP server whose paths choose the
 * response, builds task JSON that points at it, and sends one method call to a Downloader, waiting
 * for the first answer. Tests set CallbackChannel.dart to this object's dart handler, so every
 * callback lands in posts, and statuses reads task states back out of them. Each wait goes through
 * waitFor, which keeps idling Robolectric's main looper so that posted work and callbacks actually
 * run.
 */
package unnamed

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

object Host {
    /**
     * A copy-on-write list, because callbacks arrive from worker threads while tests read the
     * list.
     */
    val posts = CopyOnWriteArrayList<MethodCall>()
    /**
     * Records each callback and answers it with true.
     */
    val dart = CallbackChannel.Handler { call, result ->
        posts.add(call)
        result?.success(true)
    }

    /** /missing answers 404, a path with "late" waits 3 s, "slow" trickles 100 bytes per 100 ms; else 1000 bytes. */
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every path is served by this one handler.
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The sleep comes before the headers are sent, so the client gets no response at all
            // for 3 s.
            if (path.contains("late")) Thread.sleep(3000)
            val slow = path.contains("slow")
            // The declared length matches the body: 50 × 100 = 5000 bytes when slow, 10 × 100 =
            // 1000 otherwise, and a 404 still sends a body.
            exchange.sendResponseHeaders(if (path == "/missing") 404 else 200, if (slow) 5000 else 1000)
            // A client that closes mid-body, such as a stopped download, ends the handler quietly
            // instead of throwing.
            runCatching {
                exchange.responseBody.use { body ->
                    repeat(if (slow) 50 else 10) {
                        body.write(ByteArray(100) { 7 })
                        body.flush()
                        if (slow) Thread.sleep(100)
                    }
                }
            }
        }
        // A cached pool, so a late or slow request does not hold up the others.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    /**
     * The server binds port 0, so the real port is read back here.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    /**
     * extra goes in before the closing brace and so must start with a comma, e.g. ,"x":1;
     * task("a") names its file a.bin.
     */
    fun task(id: String, path: String = "file", extra: String = "") =
        """{"taskId":"$id","url":"${url(path)}","filename":"$id.bin","directory":"d","group":"g"$extra}"""

    /**
     * Polls every 10 ms until the deadline and returns false once it has passed.
     */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return true
    }

    /**
     * Error answers become "code: message" and notImplemented becomes a string; only the first
     * answer is returned.
     */
    fun call(downloader: Downloader, method: String, arguments: Any? = null): Any? {
        val answers = CopyOnWriteArrayList<Any?>()
        downloader.onMethodCall(MethodCall(method, arguments), object : MethodResult {
            override fun success(result: Any?) {
                answers.add(result)
            }

            override fun error(code: String, message: String?, details: Any?) {
                answers.add("$code: $message")
            }

            override fun notImplemented() {
                answers.add("notImplemented")
            }
        })
        // Throws IllegalStateException if nothing answers within 10 s.
        check(waitFor { answers.isNotEmpty() }) { "$method not answered" }
        return answers[0]
    }

    /**
     * The quoted match keeps "w1" from matching "w10". The state is the last argument of each
     * matching post.
     */
    fun statuses(taskId: String, method: String = "statusUpdate") = posts.filter { it.method == method }
        .map { it.arguments as List<*> }.filter { it[0].toString().contains("\"$taskId\"") }.map { it.last() }

    /** Waits until no task is active (20 s at most), then lets the last posts arrive. */
    fun idle(context: android.content.Context) {
        // The result is ignored: after 20 s it simply gives up waiting.
        waitFor(20) { Downloader.tasks.keys.none { Downloader.isActive(context, it) } }
        // Never true, so it spins for one second while idling the looper.
        waitFor(1) { false }
    }
}
