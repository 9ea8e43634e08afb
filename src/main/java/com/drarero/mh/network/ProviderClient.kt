/*
 * Calls a provider's HTTP API with HttpURLConnection, blocking the calling thread. request()
 * builds the URL from the profile's base URL, picks the auth header by the profile's dsh API
 * variant, and returns the status and body. discoverModels and ping turn replies into results;
 * failure() maps HTTP codes, and networkFailure maps IOExceptions, to localized messages and badge
 * labels. validate runs local checks first, so a blank base URL or an unlisted model never reaches
 * the network.
 */
package com.drarero.mh.network

import android.content.Context
import com.drarero.mh.R
import com.drarero.mh.model.ProviderProtocol
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.runtime.applyOpenRouterRouting
import com.drarero.mh.runtime.localServerPlaceholderKey
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** A provider's HTTP API: its model list, and a one-token request that checks the key, base URL and model. */
class ProviderClient(private val context: Context) {
    /**
     * A status code and the whole body text, read from the error stream when the code is 400 or
     * more.
     */
    private class Reply(val code: Int, val body: String)

    /** The API root ending in /v1, e.g. https://api.anthropic.com -> https://api.anthropic.com/v1. */
    private fun apiRoot(profile: ProviderProfile): String =
        profile.resolvedBaseUrl.trim().trimEnd('/').let { if (it.endsWith("/v1")) it else "$it/v1" }

    private fun request(profile: ProviderProfile, apiKey: String, path: String, body: JSONObject?): Reply {
        val connection = URL(apiRoot(profile) + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // When no key is given, localServerPlaceholderKey supplies one, so the auth header is
        // still sent.
        val key = apiKey.trim().ifBlank { localServerPlaceholderKey(profile) }
        // Anthropic-style APIs take the key in x-api-key with a version header; every other
        // variant gets a Bearer token.
        if (profile.dshApi == "anthropic") {
            connection.setRequestProperty("x-api-key", key)
            connection.setRequestProperty("anthropic-version", "2023-06-01")
        } else {
            connection.setRequestProperty("Authorization", "Bearer $key")
        }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return Reply(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    }

    fun discoverModels(profile: ProviderProfile, apiKey: String): ModelDiscoveryResult = try {
        val reply = request(profile, apiKey, "/models", null)
        if (reply.code !in 200..299) {
            val failure = failure(reply)
            ModelDiscoveryResult(emptyList(), failure.message, failure.providerMessage)
        } else {
            // Expects an OpenAI-style {"data":[...]} list; without it the list is empty, which
            // ends in the empty-model-list message.
            val data = JSONObject(reply.body).optJSONArray("data") ?: JSONArray()
            val models = List(data.length()) { data.getJSONObject(it) }.map {
                // The name prefers display_name, then name, then the id, e.g.
                // {"id":"m1","name":"Model One"} shows Model One.
                DiscoveredModel(it.getString("id"), it.optString("display_name").ifBlank { it.optString("name") }.ifBlank { it.getString("id") })
            }
            if (models.isEmpty()) ModelDiscoveryResult(emptyList(), context.getString(R.string.rt_api_empty_model_list)) else ModelDiscoveryResult(models)
        }
    } catch (e: IOException) {
        val failure = networkFailure(e)
        ModelDiscoveryResult(emptyList(), failure.message, failure.providerMessage)
    }

    /**
     * The first failing check returns: a blank base URL, then a blank model or one missing from a
     * non-empty discovered list. An empty list skips the membership check and leaves the model to
     * the live ping.
     */
    fun validate(profile: ProviderProfile, apiKey: String, models: List<DiscoveredModel>): ConnectionValidation {
        if (profile.resolvedBaseUrl.isBlank()) {
            return ConnectionValidation.Failure(context.getString(R.string.rt_api_enter_base_url), null, context.getString(R.string.rt_api_label_endpoint_error))
        }
        if (profile.model.isBlank() || (models.isNotEmpty() && models.none { it.id == profile.model })) {
            return ConnectionValidation.Failure(context.getString(R.string.rt_api_review_settings), null, context.getString(R.string.rt_api_label_model_error))
        }
        return ping(profile, apiKey)
    }

    /** Sends a one-token prompt with the profile's model. */
    fun ping(profile: ProviderProfile, apiKey: String): ConnectionValidation = try {
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", "ping"))
        // The Responses API gets a plain string input and 16 output tokens; the others get one
        // user message capped at one token.
        val (path, body) = when (profile.dshApi) {
            "anthropic" -> "/messages" to JSONObject().put("model", profile.model).put("max_tokens", 1).put("messages", messages)
            "responses" -> "/responses" to JSONObject().put("model", profile.model).put("max_output_tokens", 16).put("input", "ping")
            else -> "/chat/completions" to JSONObject().put("model", profile.model).put("max_tokens", 1).put("messages", messages)
        }
        if (profile.kind.protocol == ProviderProtocol.OPENROUTER) applyOpenRouterRouting(body, profile)
        val reply = request(profile, apiKey, path, body)
        if (reply.code in 200..299) ConnectionValidation.Success(context.getString(R.string.rt_api_connection_verified)) else failure(reply)
    } catch (e: IOException) {
        networkFailure(e)
    }

    /**
     * 401 and 403 read as a rejected key, 429 as rate limiting, and 400 and 422 as model or
     * settings trouble. A 404 reads as a wrong base URL unless its body mentions "model". Any
     * other code, e.g. 500, is shown inside a generic provider error.
     */
    private fun failure(reply: Reply): ConnectionValidation.Failure {
        val (message, label) = when (reply.code) {
            401, 403 -> context.getString(R.string.rt_api_check_key) to R.string.rt_api_label_rejected
            429 -> context.getString(R.string.rt_api_rate_limit_reached) to R.string.rt_api_label_rate_limited
            404 -> if ("model" !in reply.body.lowercase()) context.getString(R.string.rt_api_check_base_url) to R.string.rt_api_label_endpoint_error
            else context.getString(R.string.rt_api_review_settings) to R.string.rt_api_label_model_error
            400, 422 -> context.getString(R.string.rt_api_review_settings) to R.string.rt_api_label_model_error
            else -> context.getString(R.string.rt_api_unavailable_http, reply.code) to R.string.rt_api_label_provider_error
        }
        return ConnectionValidation.Failure(message, providerMessage(reply.body), context.getString(label))
    }

    /**
     * Every IOException gets the same check-internet message; only a SocketTimeoutException is
     * labelled as timed out.
     */
    private fun networkFailure(e: IOException) = ConnectionValidation.Failure(
        context.getString(R.string.rt_api_check_internet),
        e.message,
        context.getString(if (e is SocketTimeoutException) R.string.rt_api_label_timed_out else R.string.rt_api_label_network_error),
    )

    /** The error text of a provider-style body: {"error":{"message":...}}, {"error":"..."} or {"message":...}. */
    private fun providerMessage(body: String): String? {
        // A body that is not JSON, such as an HTML page, is trimmed and cut to 300 characters, or
        // null when blank.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return body.trim().take(300).ifBlank { null }
        // A nested error.message comes first, then a string error, then a top-level message.
        return json.optJSONObject("error")?.optString("message")?.ifBlank { null }
            ?: json.optString("error").ifBlank { null }
            ?: json.optString("message").ifBlank { null }
    }
}
