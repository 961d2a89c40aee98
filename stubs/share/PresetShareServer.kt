// Stand-in for the preset-share server, which cannot be had here: a small HTTP server on this
// machine that keeps each posted preset under a new code and returns it by that code.
// POST /presets (a preset's JSON) answers the code; GET /presets/CODE answers the JSON, or 404.
package share

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PresetShareServer(port: Int) {
    private val presets = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/presets") { exchange ->
            val code = exchange.requestURI.path.removePrefix("/presets").trim('/')
            val (status, answer) = when {
                exchange.requestMethod == "POST" && code.isEmpty() -> {
                    val newCode = UUID.randomUUID().toString().take(8)
                    presets[newCode] = exchange.requestBody.bufferedReader().readText()
                    200 to newCode
                }
                exchange.requestMethod == "GET" && presets.containsKey(code) -> 200 to presets.getValue(code)
                else -> 404 to "not found"
            }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            PresetShareServer(args.firstOrNull()?.toInt() ?: 8765).start()
            println("preset share server on port ${args.firstOrNull() ?: 8765}")
        }
    }
}
