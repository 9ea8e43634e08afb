/*
 * Extension functions on MainViewModel for the active project's workspace files: the opened file
 * the viewer shows and edits, its save, and creating, renaming, deleting, uploading, copying out,
 * sharing and ZIP-exporting entries. Disk work runs on Dispatchers.IO inside viewModelScope, and
 * results reach the UI as _state updates, openedFile for the viewer and message for status text.
 * Create, rename, delete, upload, copy and export run through runFileOperation, which turns the
 * returned text or a thrown error into the message and then refreshes the file list.
 */
package com.drarero.mh.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.WorkspaceFileProvider
import com.drarero.mh.model.Project
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Publishes a bare OpenedFileState for path at once, so the viewer replaces the tree, then loads
 * the file on IO. line becomes targetLine, which FileViewer scrolls to and highlights.
 */
internal fun MainViewModel.openWorkspaceFile(path: String, line: Int? = null) {
    val project = _state.value.activeProject ?: return
    _state.update { it.copy(openedFile = OpenedFileState(path)) }
    viewModelScope.launch {
        val opened = withContext(Dispatchers.IO) { loadOpenedFile(this@openWorkspaceFile, project, path) }
        // Applied only if the same path is still open, so a load that finishes after the file was
        // closed or another one was opened is dropped.
        _state.update { if (it.openedFile?.path == path) it.copy(openedFile = opened.copy(targetLine = line)) else it }
    }
}

/**
 * Clearing targetLine also moves FileViewer from the numbered line view to the editable field.
 */
internal fun MainViewModel.updateOpenedFileContent(content: String) = _state.update { it.copy(openedFile = it.openedFile?.copy(content = content, targetLine = null)) }

internal fun MainViewModel.closeOpenedFile() = _state.update { it.copy(openedFile = null) }

/** Writes the opened file unless it changed on disk since it was opened. */
internal fun MainViewModel.saveOpenedFile() {
    val project = _state.value.activeProject ?: return
    val file = _state.value.openedFile ?: return
    viewModelScope.launch {
        val result = withContext(Dispatchers.IO) {
            // On true the written file is fingerprinted again. A false result, or a path
            // safeWorkspaceFile no longer resolves, leaves null.
            saveOpenedFileResult(project, file).map { saved -> if (saved) safeWorkspaceFile(project, file.path)?.let(::fingerprint) else null }
        }
        val newFingerprint = result.getOrNull()
        // Failure is tested first because getOrNull is also null then. savedContent takes the
        // content captured when the save began, so text typed during the save still counts as
        // unsaved, and it is applied only if the same path is still open.
        _state.update { state ->
            when {
                result.isFailure -> state.copy(message = str(R.string.file_save_failed))
                newFingerprint == null -> state.copy(message = str(R.string.file_changed_description))
                else -> state.copy(
                    message = str(R.string.file_saved),
                    openedFile = state.openedFile?.takeIf { it.path == file.path }?.copy(savedContent = file.content, fingerprint = newFingerprint),
                )
            }
        }
        refreshProjectFiles()
    }
}

/** Runs a file operation of the active project off the main thread; its text or error becomes the message. */
private fun MainViewModel.runFileOperation(operation: (Project) -> String) {
    val project = _state.value.activeProject ?: return
    viewModelScope.launch {
        // The outcome is read with getOrElse below, so an error() or a failed check() inside
        // operation becomes the message, with fm_failed when the exception has no text.
        val result = withContext(Dispatchers.IO) { RunFileOperationResultBlock { operation(project) }() }
        _state.update { it.copy(message = result.getOrElse { e -> e.message ?: str(R.string.fm_failed) }) }
        refreshProjectFiles()
    }
}

/** A new child of parent named name; refuses bad and taken names. */
private fun MainViewModel.newChild(parent: File, name: String): File {
    if (!isValidName(name)) error(str(R.string.fm_invalid_name))
    // Only builds the File, so the exists check and the later creation by the caller are separate
    // steps.
    return File(parent, name).also { if (it.exists()) error(str(R.string.fm_exists, name)) }
}

/** An existing entry below the workspace root. */
private fun MainViewModel.existingEntry(project: Project, path: String): File =
    fileInside(workspaceDir(project), path)?.takeIf { it.exists() && it != workspaceDir(project).canonicalFile } ?: error(str(R.string.fm_protected))

internal fun MainViewModel.createWorkspaceEntry(parentPath: String, name: String, directory: Boolean) = runFileOperation { project ->
    val target = newChild(safeWorkspaceDirectory(project, parentPath) ?: error(str(R.string.fm_protected)), name)
    // mkdir makes one level only. Both calls return false when the entry already exists, for
    // example if it appeared after the check, and check then throws fm_failed.
    check(if (directory) target.mkdir() else target.createNewFile()) { str(R.string.fm_failed) }
    str(R.string.fm_created, name)
}

internal fun MainViewModel.renameWorkspaceEntry(path: String, newName: String) = runFileOperation { project ->
    val source = existingEntry(project, path)
    // The new name stays in the source's parent, so a rename never moves the entry. parentFile is
    // non-null because existingEntry refuses the root.
    check(source.renameTo(newChild(source.parentFile!!, newName))) { str(R.string.fm_failed) }
    str(R.string.fm_renamed, newName)
}

internal fun MainViewModel.deleteWorkspaceEntry(path: String) = runFileOperation { project ->
    val target = existingEntry(project, path)
    check(target.deleteRecursively()) { str(R.string.fm_failed) }
    // Closes the viewer when the opened file is the deleted entry or lies under it. The trailing
    // slash stops path a/b from matching a/bc.
    _state.update { state -> state.copy(openedFile = state.openedFile?.takeUnless { it.path == path || it.path.startsWith("$path/") }) }
    str(R.string.fm_deleted, target.name)
}

internal fun MainViewModel.uploadWorkspaceFile(parentPath: String, uri: Uri) = runFileOperation { project ->
    val target = newChild(safeWorkspaceDirectory(project, parentPath) ?: error(str(R.string.fm_protected)), displayName(uri))
    (resolver.openInputStream(uri) ?: error(str(R.string.fm_failed))).use { input -> target.outputStream().use(input::copyTo) }
    getApplication<Application>().resources.getQuantityString(R.plurals.fm_uploaded, 1, 1)
}

internal fun MainViewModel.saveWorkspaceFileCopy(path: String, destination: Uri) = runFileOperation { project ->
    str(R.string.fm_saved_copy, saveWorkspaceFileCopyResult(project, path, resolver, destination).getOrThrow())
}

/** Opens the system share sheet with the file as a content Uri the chosen app may read. */
internal fun MainViewModel.shareWorkspaceFile(path: String) {
    val project = _state.value.activeProject ?: return
    // A path that safeWorkspaceFile rejects produces fm_protected as the message instead of a
    // share.
    val file = safeWorkspaceFile(project, path) ?: return _state.update { it.copy(message = str(R.string.fm_protected)) }
    val send = Intent(Intent.ACTION_SEND)
        .setType(WorkspaceFileProvider.mimeType(file.name))
        .putExtra(Intent.EXTRA_STREAM, WorkspaceFileProvider.uriFor(project.id, path))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from the Application
    // context, not from an Activity.
    getApplication<Application>().startActivity(Intent.createChooser(send, str(R.string.fm_share_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Writes a ZIP of the workspace files the selection includes to destination. */
internal fun MainViewModel.exportProjectZip(selection: ExportSelection, destination: Uri) = runFileOperation { project ->
    val root = workspaceDir(project)
    // onEnter prunes directories that isVisibleEntry rejects, so the walk never enters them. Paths
    // are made relative with forward slashes, so root/src/A.kt gives src/A.kt, which is the form
    // the selection tests and the ZIP entries use.
    val files = root.walkTopDown().onEnter(::isVisibleEntry).filter { it.isFile && isVisibleEntry(it) }
        .map { it to it.relativeTo(root).invariantSeparatorsPath }.filter { selection.includes(it.second) }.toList()
    // An empty match fails before the destination is opened. The wt mode below truncates an
    // existing document so none of its old bytes remain after the ZIP.
    if (files.isEmpty()) error(str(R.string.vm_export_failed))
    (resolver.openOutputStream(destination, "wt") ?: error(str(R.string.fm_failed))).use { output ->
        ZipOutputStream(output).use { zip ->
            files.forEach { (file, path) ->
                zip.putNextEntry(ZipEntry(path))
                file.inputStream().use { it.copyTo(zip) }
                // Each entry is closed before the next putNextEntry, and closing the
                // ZipOutputStream finishes the archive.
                zip.closeEntry()
            }
        }
    }
    str(R.string.vm_exported, files.size)
}
