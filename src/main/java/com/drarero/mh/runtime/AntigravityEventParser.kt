/*
 * Turns one JSON line of an event stream into an AntigravityParsedEvent, or null when the line is
 * not JSON or carries no usable event. parse dispatches on the "event" field and hands step
 * updates to parseStepUpdate. That method returns streamed text first; otherwise it reports tool
 * or command steps as started or completed, with a display name and a detail.
 */
package com.drarero.mh.runtime

import org.json.JSONObject

object AntigravityEventParser {
    fun parse(line: String): AntigravityParsedEvent? {
        val obj = try {
            JSONObject(line)
        } catch (e: Throwable) {
            // A malformed line yields null instead of throwing.
            return null
        }
        // optString gives "" for a missing "event", so such lines reach the else branch; an "init"
        // event with a blank conversation_id also yields null.
        return when (obj.optString("event")) {
            "init" -> obj.optString("conversation_id").takeIf(String::isNotBlank)?.let { AntigravityParsedEvent.Initialized(it) }
            "step_update" -> parseStepUpdate(obj.optJSONObject("step_update") ?: return null)
            // Result fields sit either in a nested "result" object or on the event itself.
            "result" -> obj.optJSONObject("result")?.let { result ->
                AntigravityParsedEvent.Result(
                    conversationId = result.optString("conversation_id").takeIf(String::isNotBlank),
                    status = result.optString("status", "ERROR"),
                    response = result.optString("response").takeIf(String::isNotBlank),
                    error = result.optString("error").takeIf(String::isNotBlank)
                )
            } ?: obj.let { result ->
                AntigravityParsedEvent.Result(
                    conversationId = result.optString("conversation_id").takeIf(String::isNotBlank),
                    status = result.optString("status", "ERROR"),
                    response = result.optString("response").takeIf(String::isNotBlank),
                    error = result.optString("error").takeIf(String::isNotBlank)
                )
            }
            else -> null
        }
    }

    private fun parseStepUpdate(step: JSONObject): AntigravityParsedEvent? {
        val delta = step.optString("text_delta")
        // A non-empty delta wins even on a tool step, e.g. text_delta "Hi" gives Text("Hi").
        if (delta.isNotEmpty()) return AntigravityParsedEvent.Text(delta)

        val stepType = step.optString("step_type")
        // For example, step_type "RUN_COMMAND" matches "command" case-insensitively; steps of any
        // other type are dropped.
        val isToolEvent = stepType.contains("tool", ignoreCase = true) || stepType.contains("command", ignoreCase = true)
        if (!isToolEvent) return null

        // The name falls back from tool_name to tool_info.name, then to step_type, then to "Tool".
        val rawName = step.optString("tool_name").ifBlank {
            step.optJSONObject("tool_info")?.optString("name").orEmpty()
        }.ifBlank { stepType.ifBlank { "Tool" } }
        val name = antigravityToolDisplayName(rawName)
        val detail = antigravityToolDetail(step, rawName).ifBlank { name }

        // A finished tool reports its output, else its redacted error message, else the regular detail.
        return if (step.optString("state") in setOf("DONE", "ERROR")) {
            // Only state DONE or ERROR completes a tool; any other or missing state produces
            // ToolStarted.
            AntigravityParsedEvent.ToolCompleted(
                name = name,
                detail = step.optJSONObject("tool_info")?.optString("output")?.takeIf(String::isNotBlank)
                    ?.let(::antigravityToolOutput)
                    ?: step.optJSONObject("tool_info")?.optJSONObject("error")?.optString("message")?.takeIf(String::isNotBlank)?.redactToolDetail()
                    ?: detail
            )
        } else {
            AntigravityParsedEvent.ToolStarted(name = name, detail = detail)
        }
    }

}
