package com.drarero.mh.ui

import android.net.Uri
import com.drarero.mh.model.Project
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.model.WorkspaceEntry
import java.io.File

internal fun MainViewModel.createProject(name: String): Unit = TODO("[projects-files]")
internal fun MainViewModel.createQuickProject(): Unit = TODO("[projects-files]")
internal fun MainViewModel.renameProject(projectId: String, newName: String): Unit = TODO("[projects-files]")
internal fun MainViewModel.deleteProject(projectId: String): Unit = TODO("[projects-files]")
internal fun MainViewModel.openProject(project: Project): Unit = TODO("[projects-files]")
internal fun MainViewModel.importZipProject(uri: Uri): Unit = TODO("[projects-files]")
internal fun MainViewModel.clonePublicGitRepository(repositoryUrl: String): Unit = TODO("[projects-files]")
internal fun MainViewModel.refreshProjectFiles(): Unit = TODO("[projects-files]")
internal fun MainViewModel.safeWorkspaceFile(project: Project, path: String): File? = TODO("[projects-files]")
internal fun MainViewModel.safeWorkspaceDirectory(project: Project, path: String): File? = TODO("[projects-files]")
internal fun MainViewModel.countVisibleChildren(project: Project, directory: File): Int = TODO("[projects-files]")
internal fun MainViewModel.readWorkspaceDirectory(project: Project, relativePath: String): List<WorkspaceEntry> = TODO("[projects-files]")
internal fun MainViewModel.sortWorkspaceEntries(entries: List<WorkspaceEntry>): List<WorkspaceEntry> = TODO("[projects-files]")
internal fun MainViewModel.fingerprint(file: File): String = TODO("[projects-files]")
internal fun MainViewModel.detectImportedProjectMetadata(workspaceDir: File): Pair<ProjectKind, String> = TODO("[projects-files]")
