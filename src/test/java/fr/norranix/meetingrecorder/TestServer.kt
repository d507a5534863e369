package fr.norranix.meetingrecorder

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * A report server on 127.0.0.1 for the tests, once [gate] is open: 401 without the [key] it is
 * given, 400 to a body without a reunion field (the connection test), else 200; keeps each part.
 */
class TestServer(private val key: String? = null, private val gate: CountDownLatch = CountDownLatch(0)) : AutoCloseable {

    /** A received request: its X-Api-Key header and its multipart body. */
    class Request(val apiKey: String?, private val body: String) {
        /** The text of a form field, or the content of a file part, null when absent. */
        fun part(name: String): String? =
            raw(name)?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }

        fun audioBytes(): Int? = raw("audio")?.length

        private fun raw(name: String): String? =
            Regex("name=\"$name\"[^\r]*\r\n(?:Content-Type: [^\r]*\r\n)?\r\n(.*?)\r\n--MeetingRecorder", RegexOption.DOT_MATCHES_ALL)
                .find(body)?.groupValues?.get(1)
    }

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/chunk") { exchange ->
            val request = Request(exchange.requestHeaders.getFirst("X-Api-Key"),
                String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1))
            gate.await()
            val isPart = request.part("reunion") != null
            if (isPart) requests += request
            exchange.sendResponseHeaders(if (key != null && key != request.apiKey) 401 else if (isPart) 200 else 400, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/api/chunk"

    override fun close() = server.stop(0)
}

/** Waits for [condition], running what the main looper has been handed meanwhile. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Microphone that gives [total] samples (the value is the sample's rank) and then silence. */
class Microphone(private val total: Int) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var given = 0
    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        val count = minOf(size, total - given)
        repeat(count) { data[offset + it] = (given + it).toShort() }
        given += count
        return count
    }
}
