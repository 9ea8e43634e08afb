/*
 * Manages a project's chats and runs an agent prompt into them. Chats are stored in preferences as
 * JSON under chats_<projectId>. loadChats reads them into the state, and saveChats writes the
 * project's chats back from the state, so edits made through editChat and editMessage persist only
 * after saveChats. sendPrompt appends the user message, checkpoints the workspace and streams
 * agent output into an answer message and a steps message. It retries with the next saved API key
 * when a line looks like a provider error, then saves the chats and lists the file changes. A
 * permission request from the agent waits on a CompletableDeferred until answerPermission
 * completes it.
 */
package com.drarero.mh.ui

import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.ChatMessage
import com.drarero.mh.model.ProjectChat
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.runtime.AgentOutput
import com.drarero.mh.runtime.ClaudeRuntimeBridge
import com.drarero.mh.runtime.ProviderRuntimeErrorDetector
import com.drarero.mh.runtime.runPermissionWatcher
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private fun newId() = UUID.randomUUID().toString()

/** Shows the open project's chats, newest first, keeping the chosen one when it is among them. */
internal fun MainViewModel.loadChats() {
    val projectId = _state.value.activeProject?.id ?: return
    // A missing entry reads as an empty array; malformed JSON or a missing field throws.
    val array = JSONArray(preferences.prefs.getString("chats_$projectId", "[]"))
    val chats = List(array.length()) { array.getJSONObject(it) }.map { chat ->
        val messages = chat.getJSONArray("messages")
        ProjectChat(chat.getString("id"), projectId, chat.getString("title"), chat.getLong("updatedAt"), List(messages.length()) { messages.getJSONObject(it) }.map {
            val work = it.getJSONArray("work")
            ChatMessage(it.getString("id"), it.getBoolean("user"), it.getString("text"), List(work.length()) { index -> work.getString(index) })
        })
    }.sortedWith(UpdatedAtDescendingComparator())
    // Keeps the selected chat if it is still among this project's chats, otherwise falls back to
    // the newest, or null when there are none.
    _state.update { s -> s.copy(chats = chats, activeChatId = s.activeChatId?.takeIf { id -> chats.any { it.id == id } } ?: chats.firstOrNull()?.id) }
}

private fun MainViewModel.saveChats(projectId: String) {
    // Only this project's chats are written, replacing everything stored for it.
    val chats = _state.value.chats.filter { it.projectId == projectId }
    val array = JSONArray(chats.map { chat ->
        val messages = chat.messages.map { JSONObject().put("id", it.id).put("user", it.isUser).put("text", it.text).put("work", JSONArray(it.workItems)) }
        JSONObject().put("id", chat.id).put("title", chat.title).put("updatedAt", chat.updatedAtMillis).put("messages", JSONArray(messages))
    })
    preferences.prefs.edit().putString("chats_$projectId", array.toString()).apply()
}

/** Starts an empty chat in the open project and switches to it. */
internal fun MainViewModel.newChat() {
    val project = _state.value.activeProject ?: return
    val chat = ProjectChat(newId(), project.id, str(R.string.vm_new_chat), System.currentTimeMillis())
    // Placed first, matching the newest-first order, and saved at once even before any message is
    // added.
    _state.update { it.copy(chats = listOf(chat) + it.chats, activeChatId = chat.id) }
    saveChats(project.id)
}

internal fun MainViewModel.selectChat(chatId: String) = _state.update { it.copy(activeChatId = chatId) }

/**
 * Re-sorts after each edit, so a chat that just got a message moves to the top.
 */
private fun MainViewModel.editChat(chatId: String, edit: (ProjectChat) -> ProjectChat) = _state.update { s ->
    s.copy(chats = s.chats.map { if (it.id == chatId) edit(it) else it }.sortedWith(UpdatedAtDescendingComparator()))
}

/** Edits the message with this id, adding it as an empty agent message first when it is new. */
private fun MainViewModel.editMessage(chatId: String, messageId: String, edit: (ChatMessage) -> ChatMessage) = editChat(chatId) { chat ->
    val messages = if (chat.messages.any { it.id == messageId }) chat.messages else chat.messages + ChatMessage(messageId, false, "")
    chat.copy(messages = messages.map { if (it.id == messageId) edit(it) else it }, updatedAtMillis = System.currentTimeMillis())
}

/**
 * Sends the prompt to the active agent in the open project. The answer streams into the active chat, tool steps
 * into a work block; when the provider refuses the key, the next saved key is made active and the task runs again.
 * The workspace is checkpointed before, and its changes are listed after.
 */
internal fun MainViewModel.sendPrompt(prompt: String) {
    val state = _state.value
    val project = state.activeProject ?: return
    // Ignored while a task is running or when the prompt is blank.
    if (state.chatRunning || prompt.isBlank()) return
    // Antigravity signs in with Google and needs no provider; its stand-in profile is never dialled.
    val antigravity = state.activeAgent == AgentKind.ANTIGRAVITY
    // Antigravity goes ahead with a plain CUSTOM profile when none is saved; other agents need a
    // saved provider, or the user is asked to choose one.
    val provider = savedProvider() ?: ProviderProfile(ProviderKind.CUSTOM).takeIf { antigravity }
        ?: return _state.update { it.copy(message = str(R.string.st_choose_provider)) }
    // Reloads from storage, then makes sure an active chat exists; the !! below relies on newChat
    // having set one, and newChat needs the activeProject already checked above.
    loadChats()
    if (_state.value.chats.none { it.id == _state.value.activeChatId }) newChat()
    val chatId = _state.value.activeChatId!!
    // History is captured before the new user message is added, so the agent gets the earlier
    // turns separately from the prompt.
    val history = _state.value.chats.first { it.id == chatId }.messages
    // The first message of a chat titles it with the prompt's first 40 characters.
    editChat(chatId) { chat ->
        chat.copy(title = if (chat.messages.isEmpty()) prompt.take(40) else chat.title, updatedAtMillis = System.currentTimeMillis(), messages = chat.messages + ChatMessage(newId(), true, prompt))
    }
    _state.update { it.copy(chatRunning = true) }
    val workspace = workspaceDir(project).apply { mkdirs() }
    // The snapshot is taken before the agent runs, so findChanges at the end diffs against it.
    takeCheckpoint(project.id, workspace)
    // Ids of the messages that receive streamed text and steps. Each retry gets fresh ids, so its
    // output lands in new messages instead of being appended to the rejected run's.
    var answerId = newId()
    var stepsId = newId()
    var rejected = false
    // The line callback flags a provider error and routes text to the answer message and steps to
    // the steps message; the trailing lambda asks the user for permission.
    val bridge = ClaudeRuntimeBridge(installer, state.activeAgent, { workspace }, ::getSavedApiKey, { line, output ->
        // A dsh answer line is the agent's text, not a provider error.
        if (!(state.activeAgent == AgentKind.DSH && output is AgentOutput.Text) && ProviderRuntimeErrorDetector.detect(line) != null) rejected = true
        when (output) {
            is AgentOutput.Text -> editMessage(chatId, answerId) { it.copy(text = it.text + output.text) }
            is AgentOutput.Step -> editMessage(chatId, stepsId) { it.copy(workItems = it.workItems + output.text) }
            null -> Unit
        }
    }) { request -> askPermission(request) }
    viewModelScope.launch(Dispatchers.IO) {
        // Runs alongside the task and is cancelled once the task and any retries have ended.
        val watcher = launch { runPermissionWatcher(bridge, project.id) }
        // A thrown error is appended to the answer text instead of ending the coroutine, so the
        // cleanup below still runs.
        runCatching {
            if (antigravity) {
                runAntigravityPrompt(chatId, workspace, prompt, { text -> editMessage(chatId, answerId) { it.copy(text = it.text + text) } }) { step ->
                    editMessage(chatId, stepsId) { it.copy(workItems = it.workItems + step) }
                }
            } else {
                bridge.startSession(project.id, project.slug, project.kind, prompt, history, provider)
            }
        }
            .onFailure { error -> editMessage(chatId, answerId) { it.copy(text = it.text + error.message.orEmpty()) } }
        // At most one retry for each other saved key; with 3 keys, switches starts at 2 and allows
        // 2 retries. The loop also stops when a run is not rejected or activateNext reports no
        // next key.
        var switches = apiKeys.list(provider.kind).size - 1
        while (rejected && switches-- > 0 && apiKeys.activateNext(provider.kind)) {
            rejected = false
            answerId = newId()
            stepsId = newId()
            // The label of the newly active key is shown so the user sees which key is now in use.
            val label = apiKeys.list(provider.kind).first { it.isActive }.label
            _state.update { it.copy(message = str(R.string.vm_api_key_switched, label)) }
            runCatching { RetryWithNextApiKeyBlock(RuntimeRetryRequest(bridge, project, prompt, history, provider))() }
        }
        watcher.cancel()
        // Any pending permission prompt is cleared when the task ends.
        _state.update { it.copy(chatRunning = false, permissionRequest = null) }
        saveChats(project.id)
        findChanges(project.id)
    }
}

/** Shows the agent's request and waits for answerPermission. */
private suspend fun MainViewModel.askPermission(request: String): Boolean {
    // The deferred is stored on the view model before the request is shown, so answerPermission
    // can complete it.
    val answer = CompletableDeferred<Boolean>().also { permissionAnswer = it }
    _state.update { it.copy(permissionRequest = request) }
    // Suspends until answerPermission is called.
    val allow = answer.await()
    _state.update { it.copy(permissionRequest = null, message = str(if (allow) R.string.vm_action_approved else R.string.vm_action_rejected)) }
    return allow
}

internal fun MainViewModel.answerPermission(allow: Boolean) {
    // Does nothing when no request is waiting, and completing an already completed deferred has no
    // effect.
    permissionAnswer?.complete(allow)
}
