package com.drarero.mh.runtime

import com.drarero.mh.model.ChatMessage
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.model.ProviderProfile

/** Runs the Claude agent in the runtime for one project session and relays its permission requests. */
class ClaudeRuntimeBridge(private val installer: RuntimeInstaller) {
    suspend fun startSession(
        projectId: String,
        projectSlug: String,
        kind: ProjectKind,
        prompt: String,
        history: List<ChatMessage>,
        provider: ProviderProfile,
    ): String = TODO("[providers-chat]")

    suspend fun watchPermissionRequests(sessionId: String): Unit = TODO("[providers-chat]")
}
