/*
 * A file attached to a chat message, with its byte size.
 */
package com.drarero.mh.model

data class ChatAttachment(
    val name: String,
    val path: String,
    val sizeBytes: Long = 0L,
)
