package com.drarero.mh.ui

import com.drarero.mh.model.Project
import com.drarero.mh.model.WorkspaceEntry

/** Reads a workspace folder's modification time and visible child count, or null if the folder is not safe. */
internal suspend fun loadFolderMetadata(
    model: MainViewModel,
    project: Project,
    entry: WorkspaceEntry,
): MainViewModel.FolderMetadata? {
    // A null directory means the path failed the workspace safety check, so no metadata is
    // produced.
    val directory = model.safeWorkspaceDirectory(project, entry.path) ?: return null
    return MainViewModel.FolderMetadata(directory.lastModified(), model.countVisibleChildren(project, directory))
}
