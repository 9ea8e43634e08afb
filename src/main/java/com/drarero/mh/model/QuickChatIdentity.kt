/*
 * Pairs a display name with a slug in an immutable value compared by both fields.
 */
package com.drarero.mh.model

data class QuickChatIdentity(
    val displayName: String,
    val slug: String
)
