/*
 * Removes a project's workspace directory, its terminal history file and its saved chats.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.Project
import java.io.File

internal fun MainViewModel.deleteProjectWorkspace(workspaceDir: File, project: Project) {
    workspaceDir.deleteRecursively()
    terminalHistoryFile(project.id).delete()
    preferences.deleteProjectChats(project.id)
}
