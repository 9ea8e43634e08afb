package com.drarero.mh.ui

/** A file open in the viewer; content is the text being edited, savedContent what is on disk. */
data class OpenedFileState(
    val path: String,
    val content: String = "",
    val savedContent: String = "",
    val isLoading: Boolean = true,
    val readOnlyReason: FileReadOnlyReason? = null,
    val fingerprint: String? = null,
    val lineSeparator: String = "\n",
    val trailingNewline: Boolean = false,
    /** A 1-based line to show first, as when a build issue opens the file; editing starts when it is cleared. */
    val targetLine: Int? = null,
)
