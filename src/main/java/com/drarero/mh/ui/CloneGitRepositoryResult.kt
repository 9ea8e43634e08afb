/*
 * Clones a Git repository into a new app-private workspace by running either the GitHub CLI or
 * plain git inside the installed proot runtime, then builds a Project for it. Any failure,
 * including a nonzero exit, yields a failed Result and deletes the workspace, while the clone log
 * is deleted in every case.
 */
package com.drarero.mh.ui

import android.app.Application
import com.drarero.mh.R
import com.drarero.mh.model.Project
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.model.generateQuickChatIdentity
import com.drarero.mh.runtime.readTailText
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.UUID

internal fun MainViewModel.cloneGitRepositoryResult(
    useGitHubCli: Boolean,
    repositoryName: String?,
    normalizedUrl: String,
    branch: String?,
): Result<Project> = runCatching {
    // The generator gets the slugs already taken; the slug it returns also names the guest working
    // directory below.
    val identity = generateQuickChatIdentity(_state.value.projects.map(Project::slug).toSet())
    val workspaceId = UUID.randomUUID().toString()
    // A random UUID gives each clone its own directory and also becomes the Project id.
    val workspaceDir = File(getApplication<Application>().filesDir, "workspaces/$workspaceId").also(File::mkdirs)
    val logFile = File(getApplication<Application>().cacheDir, "git-clone-${System.nanoTime()}.log")
    try {
        // Git and gh are told not to prompt, so a missing credential makes the command fail
        // instead of waiting for input, and Git LFS leaves pointer files unfetched.
        val environment = buildMap {
            put("GIT_TERMINAL_PROMPT", "0")
            put("GIT_LFS_SKIP_SMUDGE", "1")
            put("GH_PROMPT_DISABLED", "1")
            put("GH_NO_UPDATE_NOTIFIER", "1")
        }
        val runtime = installer.installedRuntime()
        // The gh command is used only when a repository name is given; otherwise git clones
        // normalizedUrl. Both clone a single branch into '.'.
        val commandArgs = if (useGitHubCli && repositoryName != null) {
            buildList {
                add("/root/.local/bin/gh")
                add("repo")
                add("clone")
                add(repositoryName)
                add(".")
                // Everything after "--" is passed through to git.
                add("--")
                add("--progress")
                add("--single-branch")
                // A null or blank branch adds no flag, so the remote's default branch is cloned.
                branch?.takeIf(String::isNotBlank)?.let { addAll(listOf("--branch", it)) }
            }
        } else {
            buildList {
                add("git")
                add("clone")
                add("--progress")
                add("--single-branch")
                branch?.takeIf(String::isNotBlank)?.let { addAll(listOf("--branch", it)) }
                add(normalizedUrl)
                add(".")
            }
        }
        _state.update {
            it.copy(
                installDetail = str(
                    R.string.vm_cloning_named,
                    repositoryName ?: normalizedUrl.substringAfterLast('/').removeSuffix(".git"),
                ),
            )
        }
        val process = installer.process(
            prootPath = runtime.proot,
            rootfsDir = runtime.rootfs,
            workspace = workspaceDir,
            environment = environment,
            commandArgs = commandArgs,
            guestCwd = "/workspace/${identity.slug}",
            logFile = logFile,
        )
        val exitCode = process.waitFor()
        val detail = readTailText(logFile, 512 * 1024).trim()
        if (exitCode != 0) {
            // The message is the last 600 characters of the log, or a text with the exit code if
            // the log is blank.
            throw IllegalStateException(
                detail.takeLast(600).ifBlank { str(R.string.vm_git_clone_failed_exit, exitCode) },
            )
        }
        val metadata = detectImportedProjectMetadata(workspaceDir)
        Project(
            id = workspaceId,
            name = identity.displayName,
            subtitle = repositoryName?.let { "GitHub · $it" } ?: "Imported Git repository",
            folderPath = metadata.second,
            slug = identity.slug,
            kind = ProjectKind.QUICK_PROJECT,
        )
    } catch (t: Throwable) {
        // Drop the partially cloned workspace.
        workspaceDir.deleteRecursively()
        throw t
    } finally {
        // Runs after both success and failure.
        logFile.delete()
    }
}
