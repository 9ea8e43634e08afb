/*
 * Runs one agent process per project inside the runtime and turns its output into chat events.
 * startSession builds the environment and command line for Claude or dsh, registers a Session
 * under the project id, hands each output line from runGuestCommandPump to onLine, and unregisters
 * the session when the process ends. parseClaudeLine queues Claude's control_request lines on that
 * Session. watchPermissionRequests, called separately, polls the queue, asks onPermissionRequest
 * and writes a control_response to the process's stdin. The sessions map is the only state the two
 * share, so a request can only be answered while startSession's session is still registered.
 */
package com.drarero.mh.runtime

import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.ChatMessage
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Characters of recent chat the agent gets as context. */
private const val HISTORY_CHARACTERS = 12_000

/**
 * Runs the agent (Claude, or dsh through DshRuntimeBridge.kt) in the runtime for one project session and relays
 * its permission requests. Output lines go to onLine, parsed where they carry chat output.
 */
class ClaudeRuntimeBridge(
    private val installer: RuntimeInstaller,
    private val agent: AgentKind,
    private val workspace: (projectId: String) -> File,
    private val apiKey: (ProviderKind) -> String,
    private val onLine: (line: String, output: AgentOutput?) -> Unit,
    private val onPermissionRequest: suspend (String) -> Boolean,
) {
    /**
     * Holds the agent process and the permission requests parsed from its output. The queue is
     * filled by the output pump inside startSession and drained by watchPermissionRequests in a
     * separate call, which is why it is a concurrent queue.
     */
    private class Session(val process: Process, val requests: ConcurrentLinkedQueue<JSONObject> = ConcurrentLinkedQueue())

    /**
     * Keyed by project id, which is also the session id that startSession returns. Starting a new
     * session for the same project replaces the entry.
     */
    private val sessions = ConcurrentHashMap<String, Session>()

    /** Runs the agent on the prompt until it exits, with the provider's active key; returns the session id (the project's). */
    suspend fun startSession(
        projectId: String,
        projectSlug: String,
        kind: ProjectKind,
        prompt: String,
        history: List<ChatMessage>,
        provider: ProviderProfile,
    ): String = withContext(Dispatchers.IO) {
        val runtime = installer.installedRuntime()
        /**
         * History is cut to HISTORY_CHARACTERS by recentWithinCharacterBudget, then written as
         * labelled paragraphs joined by blank lines. For example, a user "hi" and a reply "hello"
         * become "User: hi\n\nAssistant: hello".
         */
        val context = history.recentWithinCharacterBudget(HISTORY_CHARACTERS).joinToString("\n\n") { (if (it.isUser) "User: " else "Assistant: ") + it.text }
        /**
         * A blank stored key falls back to whatever localServerPlaceholderKey gives for this
         * provider.
         */
        val key = apiKey(provider.kind).ifBlank { localServerPlaceholderKey(provider) }
        val (environment, args) = if (agent == AgentKind.DSH) dshSession(provider, key, prompt, context) else claudeSession(provider, key, prompt, context)
        val process = installer.process(runtime.proot, runtime.rootfs, workspace(projectId), environment, args)
        /**
         * Registered before the pump starts, so requests parsed from the very first lines can
         * already be found by watchPermissionRequests.
         */
        val session = Session(process).also { sessions[projectId] = it }
        try {
            coroutineScope {
                // Only progress reports that carry an output line reach onLine, together with the
                // result of the agent's own parser. coroutineScope makes startSession wait for all
                // work the pump launches inside it.
                runGuestCommandPump(process, process, installer, StringBuilder(), { progress ->
                    progress.output?.let { line -> onLine(line, if (agent == AgentKind.DSH) parseDshLine(line) else parseClaudeLine(line, session)) }
                }, 0f)
            }
            process.waitFor()
        } finally {
            // remove(key, value) drops only this run's entry, so a newer session for the same
            // project stays registered. The process is destroyed and its output file deleted even
            // if the pump throws or the coroutine is cancelled.
            sessions.remove(projectId, session)
            process.destroy()
            process.outputFile.delete()
        }
        projectId
    }

    /** Answers the session's permission requests with onPermissionRequest's decision, until cancelled. */
    suspend fun watchPermissionRequests(sessionId: String) {
        // Loops until the caller cancels. A missing session (not started yet or already ended) or
        // an empty queue just waits 100 ms and polls again.
        while (true) {
            val session = sessions[sessionId]
            val request = session?.requests?.poll()
            if (request == null) {
                delay(100)
                continue
            }
            val body = request.getJSONObject("request")
            val input = body.optJSONObject("input") ?: JSONObject()
            // The question shown is the tool name plus its file_path without the /workspace/
            // prefix. For example, Write with "/workspace/src/a.kt" becomes "Write src/a.kt".
            // Without a path, only the tool name is left after trim.
            val allow = onPermissionRequest("${body.optString("tool_name")} ${input.optString("file_path").removePrefix("/workspace/")}".trim())
            // Allowing echoes the unchanged input back as updatedInput. Denying sends a fixed
            // message instead.
            val decision = if (allow) JSONObject().put("behavior", "allow").put("updatedInput", input) else JSONObject().put("behavior", "deny").put("message", "Rejected in the app")
            // The decision is nested in a success response carrying the request_id of the request
            // it answers. It is written to stdin as one JSON line.
            val response = JSONObject().put("type", "control_response")
                .put("response", JSONObject().put("subtype", "success").put("request_id", request.optString("request_id")).put("response", decision))
            withContext(Dispatchers.IO) { session.process.outputStream.run { write("$response\n".toByteArray()); flush() } }
        }
    }

    /**
     * Claude's own provider gets the key as an OAuth token. Any other provider is reached through
     * the Anthropic variables, with trailing slashes and then a final /v1 removed, so "host/v1/"
     * becomes "host".
     */
    private fun claudeSession(provider: ProviderProfile, key: String, prompt: String, context: String): Pair<Map<String, String>, List<String>> {
        val environment = if (provider.kind == ProviderKind.CLAUDE) {
            mapOf("CLAUDE_CODE_OAUTH_TOKEN" to key)
        } else {
            mapOf("ANTHROPIC_BASE_URL" to provider.resolvedBaseUrl.trimEnd('/').removeSuffix("/v1"), "ANTHROPIC_API_KEY" to key, "ANTHROPIC_MODEL" to provider.model)
        }
        // The prompt follows "--", so a prompt starting with a dash is not read as an option.
        // History is added as an appended system prompt only when it is not blank. Permission
        // prompts go over stdio, which is where the control_request lines come from.
        val args = listOf("claude", "-p", "--output-format", "stream-json", "--verbose", "--permission-mode", "default", "--permission-prompt-tool", "stdio") +
            (if (context.isBlank()) emptyList() else listOf("--append-system-prompt", context)) + listOf("--", prompt)
        return environment to args
    }

    /** A stream-json line: text and tool steps of assistant messages, an error result's text; permission requests are queued. */
    private fun parseClaudeLine(line: String, session: Session): AgentOutput? {
        // A line that is not JSON is passed on as plain text with a newline appended.
        val event = runCatching { JSONObject(line) }.getOrNull() ?: return AgentOutput.Text(line + "\n")
        // Only the first content part of an assistant message is used: a tool_use part becomes a
        // step, and a text part becomes text unless it is empty. Control requests are queued and
        // produce no output. A result produces text only when is_error is set.
        return when (event.optString("type")) {
            "assistant" -> event.optJSONObject("message")?.optJSONArray("content")?.optJSONObject(0)?.let { part ->
                if (part.optString("type") == "tool_use") {
                    val input = part.optJSONObject("input") ?: JSONObject()
                    // The step names the tool and its file_path, or its command when there is no
                    // path. For example, Bash with command "npm test" gives "Bash npm test".
                    AgentOutput.Step("${part.optString("name")} ${input.optString("file_path").ifBlank { input.optString("command") }.removePrefix("/workspace/")}".trim())
                } else {
                    part.optString("text").takeIf { it.isNotEmpty() }?.let { AgentOutput.Text(it) }
                }
            }
            "control_request" -> null.also { session.requests += event }
            "result" -> if (event.optBoolean("is_error")) AgentOutput.Text(event.optString("result")) else null
            else -> null
        }
    }
}
