// Stand-in for the LLM providers' HTTP APIs (model list, chat completions, responses, messages) on 127.0.0.1.
// Keys are checked against the list it was started with; a limited key gets 429; replies echo the last user message.
package com.drarero.mh

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves OpenAI- and Anthropic-style routes under /v1/ on a loopback ephemeral port, checking each
 * key first (401 unknown, 429 limited); known models get a fixed "You said: …" echo instead of a
 * generated answer.
 */
class ProviderServer(
    private val keys: List<String>,
    private val models: List<String> = listOf("stand-in-small", "stand-in-large"),
    private val limitedKeys: Set<String> = emptySet(),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/") { exchange -> runCatching { handle(exchange) }.onFailure { send(exchange, 500, error("server_error", it.toString())) } }
        start()
    }

    /** Base URL as a custom provider takes it. */
    val baseUrl = "http://127.0.0.1:${server.address.port}/v1"

    private fun error(type: String, message: String) = JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message))

    private fun send(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(exchange: HttpExchange) {
        // Either header works on every route, whereas OpenAI's API takes a Bearer Authorization
        // header and Anthropic's takes x-api-key.
        val key = exchange.requestHeaders.getFirst("x-api-key") ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            key !in keys -> return send(exchange, 401, error("authentication_error", "Invalid API key provided: ${key.orEmpty().take(4)}…"))
            key in limitedKeys -> return send(exchange, 429, error("rate_limit_error", "Rate limit reached for this key"))
        }
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/v1/models") {
            return send(exchange, 200, JSONObject().put("object", "list").put("data", JSONArray(models.map { JSONObject().put("id", it).put("display_name", it) })))
        }
        if (exchange.requestMethod != "POST") return send(exchange, 404, error("not_found_error", "No route for $path"))
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val model = request.optString("model")
        if (model !in models) return send(exchange, 404, error("not_found_error", "model not found: $model"))
        val reply = "You said: ${lastUserText(request)}"
        when (path) {
            "/v1/chat/completions" -> send(exchange, 200, JSONObject().put("model", model)
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", JSONObject().put("role", "assistant").put("content", reply)))))
            "/v1/responses" -> send(exchange, 200, JSONObject().put("model", model).put("output_text", reply)
                .put("output", JSONArray().put(JSONObject().put("type", "message").put("content", JSONArray().put(JSONObject().put("type", "output_text").put("text", reply))))))
            "/v1/messages" -> send(exchange, 200, JSONObject().put("type", "message").put("role", "assistant").put("model", model)
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", reply))))
            else -> send(exchange, 404, error("not_found_error", "No route for $path"))
        }
    }

    /** The last user message's text, whether content is a string or a list of text parts; or the responses API's input. */
    private fun lastUserText(request: JSONObject): String {
        val messages = request.optJSONArray("messages") ?: request.optJSONArray("input")
            ?: return request.optString("input")
        val user = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { it.optString("role") == "user" } ?: return ""
        val content = user.opt("content")
        return if (content is JSONArray) List(content.length()) { content.getJSONObject(it).optString("text") }.joinToString("") else content.toString()
    }

    override fun close() = server.stop(0)
}
