/*
 * Shows the active project's workspace tree, or a viewer and editor in its place while a file is
 * open, and passes file actions on to MainViewModel. state.files is a flat list of entries, and
 * the tab decides which rows show from a locally remembered list of expanded folder paths, while
 * FilesTabItemContent draws each row. The upload, save-a-copy and ZIP-export pickers return their
 * result later through callbacks that read pendingPath or selection at that time, so these values
 * are set before each launch. The name and delete dialogs are driven by two nullable state holders
 * that the menus and rows set and the dialogs clear.
 */
package com.drarero.mh.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.R
import com.drarero.mh.model.WorkspaceEntry

/**
 * The tree state below is remembered per project id, so switching project collapses the folders,
 * leaves selection mode and clears the selection.
 */
@Composable
internal fun FilesTab(viewModel: MainViewModel, state: AppUiState) {
    val project = state.activeProject
    if (project == null) return Text(stringResource(R.string.vm_project_unavailable), Modifier.padding(16.dp))
    // Returning here skips the remember calls below, so the expanded folders and the selection are
    // composed afresh once the file is closed.
    state.openedFile?.let { return FileViewer(viewModel, it, state.message) }
    // Holds the relative paths of expanded folders, and is turned into a set on each composition
    // for lookups.
    val expanded = remember(project.id) { mutableStateOf(listOf<String>()) }
    val nameDialog = remember { mutableStateOf<FileNameDialog?>(null) }
    val deleteTarget = remember { mutableStateOf<WorkspaceEntry?>(null) }
    var selectionMode by remember(project.id) { mutableStateOf(false) }
    var selection by remember(project.id) { mutableStateOf(ExportSelection()) }
    var rootMenu by remember { mutableStateOf(false) }
    // Carries the target path from a picker launch to its result callback.
    var pendingPath by remember { mutableStateOf("") }
    // A null Uri means the picker was dismissed, and then nothing happens.
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.uploadWorkspaceFile(pendingPath, it) } }
    // The suggested document name is the last path segment, which is passed when the launcher
    // starts below.
    val saveCopy = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri -> uri?.let { viewModel.saveWorkspaceFileCopy(pendingPath, it) } }
    // Reads selection when the result arrives, so the export uses the files chosen at that moment.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri -> uri?.let { viewModel.exportProjectZip(selection, it) } }
    val uploadInto: (String) -> Unit = { pendingPath = it; upload.launch(arrayOf("*/*")) }
    val expandedSet = expanded.value.toSet()
    // A row shows when every folder above it is expanded.
    val visible = state.files.filter { entry -> entry.path.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" }.all { it in expandedSet } }
    // In selection mode a row toggle replaces selection with ExportSelection.toggled, given the
    // entry's path and whether it is a directory. Opening a row calls openWorkspaceFile without a
    // target line.
    val itemContent = FilesTabItemContent(
        visible, selectionMode, !selectionMode, { selection = selection.toggled(it.path, it.isDirectory) }, expandedSet,
        viewModel::loadWorkspaceDirectory, expanded, { viewModel.openWorkspaceFile(it.path) }, selection, state.files, uploadInto,
        viewModel::shareWorkspaceFile, { pendingPath = it; saveCopy.launch(it.substringAfterLast('/')) }, nameDialog, deleteTarget,
    )
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(project.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (selectionMode) {
                // Cancel only leaves selection mode, and the selection stays until the project
                // changes.
                TextButton(onClick = { selectionMode = false }) { Text(stringResource(R.string.action_cancel)) }
                // The ZIP is suggested under the project's slug.
                TextButton(onClick = { export.launch("${project.slug}.zip") }) { Text(stringResource(R.string.export_project_zip)) }
            } else {
                TextButton(onClick = { selectionMode = true }) { Text(stringResource(R.string.select_files)) }
                Box {
                    IconButton(onClick = { rootMenu = true }) { Icon(Icons.Default.Add, stringResource(R.string.fm_new)) }
                    DropdownMenu(expanded = rootMenu, onDismissRequest = { rootMenu = false }) {
                        // Each action closes the menu first, then opens the name dialog for a new
                        // file or folder, or the upload picker, with an empty parent path.
                        FolderActionItems(
                            { rootMenu = false; nameDialog.value = FileNameDialog.Create("", false) },
                            { rootMenu = false; nameDialog.value = FileNameDialog.Create("", true) },
                            { rootMenu = false; uploadInto("") },
                        )
                    }
                }
                IconButton(onClick = viewModel::refreshProjectFiles) { Icon(Icons.Default.Refresh, stringResource(R.string.ws_refresh_files)) }
            }
        }
        state.message?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed through FilesTabEntryKey over each entry's path, so expanding a
            // folder keeps the state of the rows that stay.
            items(visible.size, key = FilesTabEntryKey({ it.path }, visible)) { itemContent(this, it) }
        }
    }
    nameDialog.value?.let { dialog ->
        val rename = dialog as? FileNameDialog.Rename
        // Any dialog that is not Rename is cast to Create to choose its title.
        val title = if (rename != null) R.string.fm_rename else if ((dialog as FileNameDialog.Create).isDirectory) R.string.fm_new_folder else R.string.fm_new_file
        // Rename starts with the current name and Create with an empty field, and the typed name
        // is trimmed before it reaches the view model.
        NameInputDialog(stringResource(title), stringResource(R.string.fm_name), rename?.currentName.orEmpty(),
            stringResource(if (rename != null) R.string.fm_rename else R.string.ws_create), { nameDialog.value = null }) { name ->
            when (dialog) {
                is FileNameDialog.Rename -> viewModel.renameWorkspaceEntry(dialog.path, name.trim())
                is FileNameDialog.Create -> viewModel.createWorkspaceEntry(dialog.parentPath, name.trim(), dialog.isDirectory)
            }
        }
    }
    // The dialog is cleared before deleteWorkspaceEntry runs, so it closes at once while the
    // deletion runs on IO.
    deleteTarget.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text(stringResource(R.string.fm_delete_title)) },
            text = { Text(stringResource(if (entry.isDirectory) R.string.fm_delete_folder_desc else R.string.fm_delete_file_desc, entry.name)) },
            confirmButton = { TextButton(onClick = { deleteTarget.value = null; viewModel.deleteWorkspaceEntry(entry.path) }) { Text(stringResource(R.string.fm_delete)) } },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/**
 * Shows one opened file: a header with back, save and copy, any status message and read-only
 * reason, then one of four bodies. While loading it shows nothing, when targetLine is set it shows
 * numbered lines, for a writable file an editable field, and otherwise read-only text. Edits go
 * back through updateOpenedFileContent, and unsaved changes are judged against savedContent.
 */
@Composable
private fun FileViewer(viewModel: MainViewModel, file: OpenedFileState, message: String?) {
    // While true, shows the unsaved-changes dialog. FileViewerLeaveEditor receives it along with
    // the close action.
    val showUnsaved = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // The effect is composed only while copied is true, so it starts each time the check mark
    // appears and is cancelled once copied turns false.
    if (copied.value) LaunchedEffect(Unit) { FileCopiedReset(copied)() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = FileViewerLeaveEditor(file, viewModel::closeOpenedFile, showUnsaved)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.close_file))
            }
            Text(file.path, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Save is offered only for loaded, writable files, and is enabled only when content
            // differs from savedContent.
            if (!file.isLoading && file.readOnlyReason == null) {
                TextButton(onClick = viewModel::saveOpenedFile, enabled = file.content != file.savedContent) { Text(stringResource(R.string.save_file)) }
            }
            // Copies the current text, unsaved edits included.
            TextButton(onClick = { clipboard.setText(AnnotatedString(file.content)); copied.value = true }, enabled = file.content.isNotEmpty()) {
                Text(stringResource(R.string.copy_file_contents) + if (copied.value) " ✓" else "")
            }
        }
        message?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        file.readOnlyReason?.let { reason ->
            Text(
                stringResource(when (reason) {
                    FileReadOnlyReason.TOO_LARGE -> R.string.file_too_large_description
                    FileReadOnlyReason.BINARY -> R.string.file_binary_description
                    FileReadOnlyReason.INVALID_UTF8 -> R.string.file_invalid_utf8_description
                    FileReadOnlyReason.UNSAFE -> R.string.file_unsafe_description
                    FileReadOnlyReason.READ_ERROR -> R.string.file_could_not_read
                }),
                color = MaterialTheme.colorScheme.error,
            )
        }
        when {
            file.isLoading -> Unit
            // This branch comes before the editable one, so a jump to a line first shows read-only
            // numbered lines, with the target line in the error colour.
            file.targetLine != null -> {
                val lines = remember(file.content) { file.content.lines() }
                val listState = rememberLazyListState()
                LaunchedEffect(file.targetLine) { FileViewerScrollToTarget((file.targetLine - 1).coerceIn(0, lines.lastIndex), listState)() }
                // Edit resubmits the same content, which clears targetLine and switches to the
                // editable field.
                TextButton(onClick = { viewModel.updateOpenedFileContent(file.content) }) { Text(stringResource(R.string.action_edit)) }
                LazyColumn(Modifier.fillMaxWidth().weight(1f), listState) {
                    items(lines.size) { index ->
                        Text(
                            "${index + 1}  ${lines[index]}", fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                            color = if (index + 1 == file.targetLine) MaterialTheme.colorScheme.error else Color.Unspecified,
                        )
                    }
                }
            }
            // Without a read-only reason the text is editable, and otherwise it is shown as
            // scrollable monospace text.
            file.readOnlyReason == null -> OutlinedTextField(
                file.content, viewModel::updateOpenedFileContent, Modifier.fillMaxWidth().weight(1f),
                textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
            else -> Text(file.content, Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        }
    }
    // Discard closes the file without saving, and Keep editing only hides the dialog.
    if (showUnsaved.value) {
        AlertDialog(
            onDismissRequest = { showUnsaved.value = false },
            title = { Text(stringResource(R.string.unsaved_changes)) },
            text = { Text(stringResource(R.string.unsaved_changes_description)) },
            confirmButton = { TextButton(onClick = { showUnsaved.value = false; viewModel.closeOpenedFile() }) { Text(stringResource(R.string.discard)) } },
            dismissButton = { TextButton(onClick = { showUnsaved.value = false }) { Text(stringResource(R.string.keep_editing)) } },
        )
    }
}
