package com.drarero.mh.runtime

import org.json.JSONObject

/**
 * Token shapes masked as "••••" in tool details and outputs.
 */
private val SECRET_PATTERN = Regex("""(sk-[A-Za-z0-9_-]{8,}|gh[pousr]_[A-Za-z0-9]{8,}|AIza[A-Za-z0-9_-]{8,}|ya29\.[A-Za-z0-9._-]+)""")

/** "run_command" or "runCommand" becomes "Run command". */
internal fun antigravityToolDisplayName(rawName: String): String =
    rawName.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').replace('-', ' ').trim().lowercase()
        .replaceFirstChar { it.uppercase() }.ifBlank { "Tool" }

/** The most telling argument of a tool step (command, path, query or URL), redacted. */
internal fun antigravityToolDetail(step: JSONObject, rawName: String): String {
    val info = step.optJSONObject("tool_info")
    // Arguments are looked up in tool_info.input, then tool_info.args, then the step's own args.
    val args = info?.optJSONObject("input") ?: info?.optJSONObject("args") ?: step.optJSONObject("args")
    // The first non-blank key in this order wins, so a command is shown over a path.
    val value = listOf("command", "command_line", "path", "file_path", "query", "url", "pattern")
        .firstNotNullOfOrNull { key -> args?.optString(key)?.takeIf(String::isNotBlank) }
    return (value ?: "").redactToolDetail()
}

/** A tool's output, cut to its last lines and redacted. */
internal fun antigravityToolOutput(output: String): String =
    output.trim().lines().takeLast(12).joinToString("\n").takeLast(1_500).redactToolDetail()

/**
 * Masking runs before the 2,000-character cut, so a token at the cut is never left partly visible.
 */
internal fun String.redactToolDetail(): String = replace(SECRET_PATTERN, "••••").take(2_000)
