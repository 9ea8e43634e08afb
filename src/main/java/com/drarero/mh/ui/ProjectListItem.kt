/*
 * Renders one row of a lazy project list. The item lambda looks up the project by index and passes
 * ProjectCard three running flags, plus click actions bound to that project.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drarero.mh.model.Project

class ProjectListItem(
    private val items: List<Project>,
    private val state: AppUiState,
    private val onOpen: (Project) -> Unit,
    private val onRenameProject: (Project, String) -> Unit,
    private val onDeleteProject: (Project) -> Unit,
) {
    /**
     * Each flag is true only when its global state flag is set and the active project has this
     * project's id, so only the active card shows activity. Each action is remembered and is
     * rebuilt only when its callback or the project changes.
     */
    val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val project = items[index]
        val running = state.isRunning && state.activeProject?.id == project.id
        val projectTerminalRunning =
            state.projectTerminalRunning && state.activeProject?.id == project.id
        val androidBuildRunning =
            state.androidBuildRunning && state.activeProject?.id == project.id
        ProjectCard(
            project,
            running,
            projectTerminalRunning,
            androidBuildRunning,
            remember(onOpen, project) { OpenProjectAction(onOpen, project) },
            remember(onRenameProject, project) { RenameProjectAction(onRenameProject, project) },
            remember(onDeleteProject, project) { DeleteProjectAction(onDeleteProject, project) },
        )
    }
}
