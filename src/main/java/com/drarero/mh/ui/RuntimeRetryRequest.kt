package com.drarero.mh.ui

import com.drarero.mh.model.ChatMessage
import com.drarero.mh.model.Project
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.runtime.ClaudeRuntimeBridge

/** What a task needs to start again with the next saved key. */
data class RuntimeRetryRequest(
    val runtime: ClaudeRuntimeBridge,
    val project: Project,
    val prompt: String,
    val history: List<ChatMessage>,
    val provider: ProviderProfile,
)
