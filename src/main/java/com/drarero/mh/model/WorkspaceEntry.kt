/*
 * One file or directory at a nesting depth; size defaults to zero and child count to null.
 */
package com.drarero.mh.model

data class WorkspaceEntry(
    val path: String,
    val name: String,
    val isDirectory: Boolean,
    val depth: Int,
    val sizeBytes: Long = 0L,
    val childCount: Int? = null
)
