package com.drarero.mh.runtime

import org.json.JSONObject

/**
 * Maps one provider output line to a user-facing error message, or null when nothing matches; the
 * first matching branch wins, so "user not found" takes priority.
 */
internal object ProviderRuntimeErrorDetector {
    fun detect(line: String): String? {
        // Non-JSON lines are scanned as raw text; a JSON line gives only its error, its message when
        // that is text, and the result of an error result, so answer text never counts.
        val event = runCatching { JSONObject(line) }.getOrNull()
        val text = buildString {
            if (event == null) {
                append(line)
            } else {
                append(' ')
                append(event.optString("error"))
                append(' ')
                append(event.opt("message") as? String ?: "")
                append(' ')
                if (event.optBoolean("is_error")) append(event.optString("result"))
            }
        }.lowercase()
        return when {
            "user not found" in text -> "User not found. Check the API key and provider account."
            AUTHENTICATION_PATTERNS.any { it in text } -> {
                "The provider rejected the saved API key."
            }
            // A retry event only counts when its numeric status is 401, 403 or 429.
            event?.optString("subtype") == "api_retry" &&
                event.optInt("error_status") in REJECTED_STATUS_CODES -> {
                "The provider rejected the saved API key."
            }
            else -> null
        }
    }

    /**
     * Plain substring checks, so "expired" or "quota" anywhere in the scanned text matches.
     */
    private val AUTHENTICATION_PATTERNS = listOf(
        "authentication_failed",
        "authentication failed",
        "invalid api key",
        "http 401",
        "http 403",
        "http 429",
        "expired",
        "quota",
        "rate limit",
    )
    private val REJECTED_STATUS_CODES = listOf(401, 403, 429)
}
