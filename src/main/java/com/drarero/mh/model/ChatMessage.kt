package com.drarero.mh.model

/**
 * One chat entry; isUser tells user messages from agent replies.
 */
data class ChatMessage(
    val id: String,
    val isUser: Boolean,
    val text: String,
    /** Tool steps of an agent turn, shown as a work block instead of a bubble. */
    val workItems: List<String> = emptyList(),
    val attachments: List<ChatAttachment> = emptyList(),
)
