package configserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Stand-in for the mini-app config server, on 127.0.0.1 (JDK's HttpServer). Its data folder:
 *
 * - `clients/<clientId>/config.json`: the client's apps, `{ appId: { app config } }`; a request
 *   whose path names that client id gets `{"state":"1","result":"<those apps as a JSON string>"}`.
 *   `{server}` in it stands for this server's own URL (template and page addresses).
 * - `clients/<clientId>/response.json`: served as it stands instead (an error state, a bad body).
 * - `files/...`: templates and pages, served by their path.
 *
 * Anything else is 404. Point the SDK at it with `DPSDKConfig.Builder().setEnv(server.url)`.
 */
class ConfigServer(private val dataDir: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Requests that named a known client. */
    val configRequests = AtomicInteger()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val requestPath = exchange.requestURI.rawPath.orEmpty()
        val requestText = requestPath + "?" + exchange.requestURI.rawQuery.orEmpty()
        val clientDir = clientFor(requestText)
        when {
            clientDir != null -> {
                configRequests.incrementAndGet()
                val raw = File(clientDir, "response.json")
                val config = File(clientDir, "config.json")
                when {
                    raw.isFile -> reply(exchange, 200, raw.readBytes(), "application/json")
                    config.isFile -> reply(exchange, 200, configResponse(config).toByteArray(), "application/json")
                    else -> reply(exchange, 404, ByteArray(0), "text/plain")
                }
            }
            else -> {
                val file = File(File(dataDir, "files"), requestPath.removePrefix("/"))
                val inside = file.canonicalPath.startsWith(File(dataDir, "files").canonicalPath + File.separator)
                if (inside && file.isFile) {
                    reply(exchange, 200, file.readBytes(), if (file.name.endsWith(".html")) "text/html" else "application/octet-stream")
                } else {
                    reply(exchange, 404, ByteArray(0), "text/plain")
                }
            }
        }
    }

    /** The client whose id stands in the request as a whole segment; the longest wins. */
    private fun clientFor(requestText: String): File? {
        val segments = requestText.split('/', '?', '&', '=').toSet()
        return File(dataDir, "clients").listFiles()
            ?.filter { it.isDirectory && it.name in segments }
            ?.maxByOrNull { it.name.length }
    }

    private fun configResponse(config: File): String {
        val apps = JSONObject(config.readText().replace("{server}", url))
        val result = JSONObject()
        apps.keys().forEach { appId -> result.put(appId, apps.get(appId).toString()) }
        return JSONObject().put("state", "1").put("result", result.toString()).toString()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        server.stop(0)
    }
}
