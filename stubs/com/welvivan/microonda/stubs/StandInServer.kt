// STAND-IN for the app's REST servers (the framework's API, the reporter's API, the feedback service),
// which are outside code that can't be had. A JDK HTTP server on 127.0.0.1 at a free port; the app
// and tests point ZOHOCreator.baseUrl (and the reporter's host setting) at [StandInServer.start].
package com.welvivan.microonda.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

object StandInServer {

    /** One received request; [userId] is the signed-in user its bearer token belongs to, if any. */
    class Request(
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
        val userId: String?
    ) {
        val text: String get() = String(body, Charsets.UTF_8)
    }

    class Response(val status: Int, json: JSONObject) {
        val body = json.toString().toByteArray()
    }

    fun interface Handler {
        fun handle(request: Request): Response
    }

    private class Route(val handler: Handler, val needsToken: Boolean)

    private val routes = ConcurrentHashMap<String, Route>()
    private var server: HttpServer? = null

    /**
     * Adds (or replaces) the handler of [method] [path]. With [needsToken], a request without a valid
     * token is refused with code 2945 and a message before the handler runs.
     */
    fun route(method: String, path: String, needsToken: Boolean = true, handler: Handler) {
        routes["$method $path"] = Route(handler, needsToken)
    }

    /** Starts the server once (with every route set of stubs/) and returns its base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            NotificationPreferenceRoutes.register()
            WorkspaceRoutes.register()
            ReporterRoutes.register()
            FeedbackRoutes.register()
            FormFileUploadRoutes.register()
            it.createContext("/") { exchange -> exchange.use(::dispatch) }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}"
    }

    private fun dispatch(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val route = routes["${exchange.requestMethod} $path"]
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val userId = token?.let { StandInSignIn.userIdForToken(it) }
        val response = when {
            route == null -> Response(404, JSONObject().put("code", 2930).put("message", "No such API: $path"))
            route.needsToken && userId == null ->
                Response(401, JSONObject().put("code", 2945).put("message", "Invalid or missing access token"))
            else -> {
                val query = exchange.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.associate {
                    val pair = it.split('=', limit = 2)
                    URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
                } ?: emptyMap()
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
                val request = Request(query, headers, exchange.requestBody.readBytes(), userId)
                try {
                    route.handler.handle(request)
                } catch (e: Exception) {
                    Response(500, JSONObject().put("code", 2900).put("message", "Server error: ${e.message}"))
                }
            }
        }
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(response.status, response.body.size.toLong())
        exchange.responseBody.write(response.body)
    }
}
