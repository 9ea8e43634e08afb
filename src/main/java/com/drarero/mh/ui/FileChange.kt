package com.drarero.mh.ui

/** A file an agent message names, opened from the chat. */
data class FileChange(
    val path: String,
    val name: String,
)
