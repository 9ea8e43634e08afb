package com.drarero.mh.runtime

import com.drarero.mh.model.ProviderProfile

/**
 * Treats blank text and the literal "null", in any case, as empty.
 */
private fun String.isMeaningfulDshText(): Boolean =
    isNotBlank() && !trim().equals("null", ignoreCase = true)

private fun StringBuilder.appendBounded(value: String, maxChars: Int) {
    // A value at or over the cap replaces the buffer with its own tail, e.g. 10 chars into a cap
    // of 4 keeps the last 4.
    if (value.length >= maxChars) {
        clear()
        append(value.takeLast(maxChars))
        return
    }
    append(value)
    // Otherwise trims the oldest chars so length never exceeds maxChars.
    val overflow = length - maxChars
    if (overflow > 0) delete(0, overflow)
}

// Collapses whitespace runs in the last rawLimit chars into single spaces, then keeps the last outputLimit chars.
internal fun compactDshText(value: String, rawLimit: Int, outputLimit: Int): String {
    if (value.isEmpty() || rawLimit <= 0 || outputLimit <= 0) return ""
    val start = (value.length - rawLimit).coerceAtLeast(0)
    val builder = StringBuilder(value.length - start)
    var pendingSpace = false
    for (index in start until value.length) {
        val char = value[index]
        if (char.isWhitespace()) {
            // Leading whitespace is dropped and trailing whitespace never emits a space.
            if (builder.isNotEmpty()) pendingSpace = true
            continue
        }
        if (pendingSpace) builder.append(' ')
        pendingSpace = false
        builder.append(char)
    }
    // Example: "  a \n b  " gives "a b".
    return builder.toString().takeLast(outputLimit)
}

private const val MAX_DSH_REASONING_BUFFER = 8_000

private const val MAX_DSH_CONTENT_TEXT = 16_000

private const val MAX_DSH_TEXT_BLOCK_BUFFER = 8_000

private const val MAX_DSH_PROTOCOL_LINE_CHARS = 256 * 1024

private const val MAX_DSH_REASONING_SUMMARY = 2_000

private const val MAX_DSH_TOOL_RAW_TEXT = 4_000

/** The dsh command and its environment: the provider's route (API variant, base URL, key, model) and the recent chat as context. */
internal fun dshSession(provider: ProviderProfile, key: String, prompt: String, context: String): Pair<Map<String, String>, List<String>> {
    val route = DshRoute(provider.kind.name.lowercase(), "DSH_API_KEY", provider.model, DshCustomRoute(provider.dshApi, provider.resolvedBaseUrl))
    val custom = route.custom!!
    val environment = mapOf(route.keyEnv to key, "DSH_MODEL" to route.defaultModel, "DSH_API" to custom.api, "DSH_BASE_URL" to custom.baseUrl)
    return environment to listOf("dsh", "--headless", "--context", context, "--", prompt)
}

/** One dsh output line as chat output: answer text, or reasoning and diagnostics (compacted) as steps. */
internal fun parseDshLine(line: String): AgentOutput? = when (val parsed = DshHeadlessParser.parseLine(line)) {
    is DshLine.Answer -> parsed.text.takeIf { it.isMeaningfulDshText() }?.let { AgentOutput.Text(it + "\n") }
    is DshLine.Reasoning -> AgentOutput.Step(compactDshText(parsed.summary, MAX_DSH_REASONING_BUFFER, MAX_DSH_REASONING_SUMMARY))
    is DshLine.Diagnostic -> AgentOutput.Step(compactDshText(parsed.text, MAX_DSH_TOOL_RAW_TEXT, MAX_DSH_TOOL_RAW_TEXT))
    DshLine.ReasoningHeading -> null
}
