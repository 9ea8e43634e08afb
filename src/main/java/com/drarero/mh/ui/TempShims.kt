package com.drarero.mh.ui

import com.drarero.mh.model.Project
import java.io.File

internal fun MainViewModel.workspaceDir(project: Project): File = File(getApplication<android.app.Application>().filesDir, "workspaces/${project.id}")
internal fun MainViewModel.addProject(project: Project) { _state.value = _state.value.copy(projects = listOf(project) + _state.value.projects, activeProject = project) }
internal fun MainViewModel.uniqueSlug(name: String): String = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
internal fun isValidName(name: String) = name.isNotBlank()
internal fun MainViewModel.openWorkspaceFile(path: String, line: Int?) {}
