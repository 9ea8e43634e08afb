/*
 * One chat thread belonging to a project, holding its messages.
 */
package com.drarero.mh.model

data class ProjectChat(
    val id: String,
    val projectId: String,
    val title: String,
    val updatedAtMillis: Long,
    val messages: List<ChatMessage> = emptyList(),
)
