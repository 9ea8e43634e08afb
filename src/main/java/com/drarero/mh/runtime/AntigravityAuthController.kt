/*
 * Reads Antigravity CLI sign-in terminal text to find an OAuth URL, spot a signed-in screen, pick
 * an account email and strip control characters. The functions are stateless and take the full
 * captured text. The URL and sanitize helpers remove AUTH_ANSI matches first.
 */
package com.drarero.mh.runtime

/**
 * Helpers for reading the Antigravity CLI's sign-in output from the terminal.
 */

private const val TERMINAL_HANDSHAKE_REPLY = ""

private val URL_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~:/?#[]@!$&'()*+,;=%".toSet()

/**
 * The lazy match ends at the state value, so client_id and code_challenge must come before state
 * to pass the check below.
 */
private val GOOGLE_OAUTH_URL = Regex("""https://accounts\.google\.com/[^\s\"'<>]*?[?&]state=[A-Za-z0-9._~-]+""")

private val AUTH_ANSI = Regex("")

fun extractGoogleOAuthUrl(output: String): String? {
    return output.replace(AUTH_ANSI, "").let { clean ->
        GOOGLE_OAUTH_URL.find(clean)?.value?.takeIf { "client_id=" in it && "code_challenge=" in it }
            // Otherwise take any long https URL, preferring a Google one, when the output looks like a browser prompt.
            ?: output.takeIf {
                // The keywords are checked on the raw output, and a login-method menu blocks this
                // fallback.
                !it.contains("Select login method", ignoreCase = true) && (it.contains("browser", ignoreCase = true) ||
                    it.contains("visit", ignoreCase = true) || it.contains("open", ignoreCase = true) ||
                    it.contains("code", ignoreCase = true) || it.contains("paste", ignoreCase = true))
            }?.let { _ ->
                Regex("""https://[^\s"']{20,}""").findAll(clean).map { it.value.dropLastWhile { ch -> ch !in URL_CHARACTERS } }
                    .filter { it.length >= 30 && "." in it }.toList().let { urls -> urls.firstOrNull { "google" in it } ?: urls.firstOrNull() }
            }
    }
}

internal fun isSignedInScreen(output: String): Boolean =
    output.contains("for shortcuts", ignoreCase = true) ||
        (output.contains("Antigravity CLI", ignoreCase = true) && output.contains("Google AI", ignoreCase = true))

/**
 * Skips OAuth client-ID domains so that an app identifier is never returned as the email.
 */
internal fun extractSignedInEmail(output: String): String? =
    Regex("", RegexOption.IGNORE_CASE)
        .findAll(output).map { it.value }
        .firstOrNull { !it.endsWith(".apps.googleusercontent.com", ignoreCase = true) }
/**
 * Keeps newline, return and tab, and drops every other character below 0x20.
 */
internal fun sanitizeTerminalOutput(text: String): String = text.replace(AUTH_ANSI, "").filter {
    it == '\n' || it == '\r' || it == '\t' || it.code >= 0x20
}
