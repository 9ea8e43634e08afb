/*
 * Events produced by AntigravityEventParser: the conversation id at init, streamed text, tool
 * start and completion with display details, and a final result with optional fields.
 */
package com.drarero.mh.runtime

sealed interface AntigravityParsedEvent {
    data class Initialized(val conversationId: String) : AntigravityParsedEvent
    data class Text(val value: String) : AntigravityParsedEvent
    data class ToolStarted(val name: String, val detail: String) : AntigravityParsedEvent
    data class ToolCompleted(val name: String, val detail: String) : AntigravityParsedEvent
    data class Result(
        val conversationId: String?,
        val status: String,
        val response: String?,
        val error: String?
    ) : AntigravityParsedEvent
}
