/*
 * Refreshes one directory within a flat list of paths. It reads the directory's children, drops
 * existing rows that are its direct children, merges and sorts, then returns the fresh children
 * together with the full list.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.Project
import com.drarero.mh.model.WorkspaceEntry

/**
 * Replaces only one directory's immediate children while every other loaded row is
 * preserved.
 */
internal suspend fun loadProjectDirectory(
    model: MainViewModel,
    project: Project,
    relativePath: String,
    existingEntries: List<WorkspaceEntry>,
): Pair<List<WorkspaceEntry>, List<WorkspaceEntry>> {
    val children = model.readWorkspaceDirectory(project, relativePath)
    val directory = relativePath.trim('/')
    val childPrefix = if (directory.isBlank()) "" else "$directory/"
    // For "src", "src/a.kt" is dropped but "src/x/b.kt" is kept. With a blank path, every
    // top-level entry is replaced.
    val retained = existingEntries.filterNot { entry ->
        entry.path.startsWith(childPrefix) && '/' !in entry.path.removePrefix(childPrefix)
    }
    val merged = (retained + children).distinctBy { it.path }
    val sorted = model.sortWorkspaceEntries(merged).map { entry ->
        if (entry.path == relativePath) entry.copy(childCount = children.size) else entry
    }
    return children to sorted
}
