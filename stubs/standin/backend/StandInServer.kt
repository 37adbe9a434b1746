// Local stand-in for the app's backend servers: one HTTP server answering for the api, app-content
// and www hosts, routed by path.
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInServer(private val port: Int = 0) {
    val state = StandInState.load()

    private val routes: List<Route> =
        AuthApi(state).routes + CustomerApi(state).routes + MeterReadsApi(state).routes + BillsApi(state).routes +
            ActivityApi(state).routes + PaymentsApi(state).routes + ContentApi(state).routes

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var baseUrl: String = ""
        private set

    /** Starts listening on 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:PORT/". */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "standin-backend").apply { isDaemon = true } }
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}/"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call.from(exchange)
        val reply = when (call.method) {
            "OPTIONS" -> Reply(200, headers = mapOf("Allow" to "GET, POST, PUT, PATCH, DELETE, OPTIONS"))
            else -> dispatch(call)
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        reply.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        if (call.method == "HEAD" || reply.body.isEmpty()) {
            if (call.method == "HEAD" && reply.body.isNotEmpty()) {
                exchange.responseHeaders.set("Content-Length", reply.body.size.toString())
            }
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
    }

    private fun dispatch(call: Call): Reply {
        val method = if (call.method == "HEAD") "GET" else call.method
        for (route in routes) {
            val params = route.match(method, call.segments) ?: continue
            call.params.putAll(params)
            return try {
                synchronized(state) { route.handler(call) }
            } catch (e: HttpError) {
                e.reply
            } catch (e: Exception) {
                e.printStackTrace()
                errorReply(500, "server_error", e.toString())
            }
        }
        return errorReply(404, "not_found", "No resource at ${call.method} ${call.path}")
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stand-in backend listening on ${server.start()}")
    Thread.currentThread().join()
}

class Call(
    val method: String,
    val path: String,
    val segments: List<String>,
    val query: Map<String, List<String>>,
    private val headerLookup: (String) -> String?,
    val body: ByteArray,
    /** Scheme and host the client used, e.g. "http://127.0.0.1:8080", for absolute URLs. */
    val base: String
) {
    val params = mutableMapOf<String, String>()

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = query[name]?.firstOrNull()

    fun queries(name: String): List<String> = query[name].orEmpty()

    fun header(name: String): String? = headerLookup(name)

    /** The Authorization header carries the raw access token; a "Bearer " prefix is tolerated. */
    val token: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    fun json(): JsonObject {
        if (body.isEmpty()) return linkedMapOf()
        @Suppress("UNCHECKED_CAST")
        return runCatching { Json.parse(String(body, Charsets.UTF_8)) as? JsonObject }.getOrNull()
            ?: fail(400, "bad_request", "Body is not a JSON object")
    }

    fun form(): Map<String, String> = parseQuery(String(body, Charsets.UTF_8)).mapValues { it.value.first() }

    companion object {
        fun from(exchange: HttpExchange): Call {
            val uri = exchange.requestURI
            val rawPath = uri.rawPath ?: "/"
            val segments = rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it.replace("+", "%2B")) }
            val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${exchange.localAddress.port}"
            return Call(
                exchange.requestMethod.uppercase(),
                decode(rawPath.replace("+", "%2B")),
                segments,
                parseQuery(uri.rawQuery ?: ""),
                { exchange.requestHeaders.getFirst(it) },
                exchange.requestBody.readBytes(),
                "http://$host"
            )
        }

        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

        fun parseQuery(raw: String): Map<String, List<String>> = raw.split('&').filter { it.isNotEmpty() }
            .map { part -> part.substringBefore('=') to part.substringAfter('=', "") }
            .groupBy({ decode(it.first) }, { decode(it.second) })
    }
}

class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap()
)

class Route(private val method: String, pattern: String, val handler: (Call) -> Reply) {
    private val parts = pattern.split('/').filter { it.isNotEmpty() }

    fun match(method: String, segments: List<String>): Map<String, String>? {
        if (method != this.method || segments.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        parts.zip(segments).forEach { (part, segment) ->
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment
            else if (part != segment) return null
        }
        return params
    }
}

class HttpError(val reply: Reply) : RuntimeException(null, null, false, false)

fun fail(code: Int, status: String, message: String, type: String = status): Nothing =
    throw HttpError(errorReply(code, status, message, type))

fun jsonReply(status: Int, value: Any?): Reply =
    Reply(status, Json.write(value).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

/** The envelope the app reads for most answers: {"data": ..., "status": "success"}. */
fun ok(data: Any?): Reply = jsonReply(200, jsonObject("data" to data, "status" to "success"))

/** Errors in the envelope the app's error parsing reads: data carries message, status, code and type. */
fun errorReply(code: Int, status: String, message: String, type: String = status): Reply =
    jsonReply(code, jsonObject(
        "data" to jsonObject("message" to message, "status" to status, "code" to code, "type" to type),
        "status" to "error"
    ))
