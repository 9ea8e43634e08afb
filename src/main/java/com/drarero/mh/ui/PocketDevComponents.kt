/*
 * Collects small building blocks for the tabs. There are one-line helpers that read or write a
 * MutableState handed to them, and pure helpers for leaving the editor, formatting sizes and
 * deciding a folder's export checkbox. Callable classes bind a project or repository to a
 * callback. The composables draw single rows and cards (projects, provider choices, repositories,
 * health checks, file changes, chat messages) and the folder menu entries. Apart from
 * ProjectCard's two dialog flags, none of them hold state of their own; actions leave through the
 * callbacks they are given.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.R
import com.drarero.mh.model.ChangeItem
import com.drarero.mh.model.ChatMessage
import com.drarero.mh.model.Project
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.WorkspaceEntry
import com.drarero.mh.network.DiscoveredModel
import com.drarero.mh.network.GitHubRepository
import com.drarero.mh.runtime.AndroidHealthCheck
import com.drarero.mh.ui.theme.pocketGreen
import com.drarero.mh.ui.theme.pocketOrange

/**
 * Each accessor does a single read or write of the holder's value, so callers can pass the
 * MutableState itself instead of a delegated property.
 */
internal fun readChangesExpandedPath(state: MutableState<String?>): String? = state.value
internal fun setChangesExpandedPath(state: MutableState<String?>, path: String?) { state.value = path }
internal fun setCopied(state: MutableState<Boolean>, copied: Boolean) { state.value = copied }
internal fun setEntryMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
internal fun getExpandedDirectories(state: MutableState<List<String>>): List<String> = state.value
internal fun setExpandedDirectories(state: MutableState<List<String>>, paths: List<String>) { state.value = paths }

/** Leaves the editor at once when nothing is unsaved, else asks first. */
internal fun leaveEditor(file: OpenedFileState, onCancelEdit: () -> Unit, showUnsavedDialogState: MutableState<Boolean>) {
    // Any difference between the edited text and the text on disk, even one added space, counts as
    // unsaved and raises the dialog flag instead of leaving.
    if (file.content != file.savedContent) showUnsavedDialogState.value = true else onCancelEdit()
}

/** 1536 gives "1.5 KB". */
internal fun formatFileSize(bytes: Long): String = when {
    // Uses binary units: 512 gives "512 B", and 1048576 fails the second test and gives "1.0 MB".
    // One decimal is kept, and the default locale picks the decimal separator.
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

/** A folder is on when every file below it is exported, off when none is, else indeterminate. */
internal fun filesTabSelectionState(selection: ExportSelection, files: List<WorkspaceEntry>, folder: WorkspaceEntry): ToggleableState {
    // Only files strictly below the folder count. The trailing slash keeps a folder src from
    // matching src2/a.kt, and subfolders are skipped, so only their files decide.
    val inside = files.filter { !it.isDirectory && it.path.startsWith("${folder.path}/") }.map { selection.includes(it.path) }
    return when {
        // A folder with no files below it takes the folder's own selection. With three files, two
        // of them exported, the result is Indeterminate.
        inside.isEmpty() -> if (selection.includes(folder.path)) ToggleableState.On else ToggleableState.Off
        inside.all { it } -> ToggleableState.On
        inside.none { it } -> ToggleableState.Off
        else -> ToggleableState.Indeterminate
    }
}

/**
 * Binds one project to the shared open callback, giving each row a plain no-argument action; the
 * rename and delete classes below do the same for their callbacks.
 */
internal class OpenProjectAction(private val onOpen: (Project) -> Unit, private val project: Project) : () -> Unit {
    override fun invoke() = onOpen(project)
}

internal class RenameProjectAction(private val onRename: (Project, String) -> Unit, private val project: Project) : (String) -> Unit {
    override fun invoke(name: String) = onRename(project, name)
}

internal class DeleteProjectAction(private val onDelete: (Project) -> Unit, private val project: Project) : () -> Unit {
    override fun invoke() = onDelete(project)
}

internal class CloneRepositoryAction(
    private val onClone: (GitHubRepository) -> Unit,
    private val repository: GitHubRepository,
    private val showGitHubDialogState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the dialog before starting the clone.
     */
    override fun invoke() {
        showGitHubDialogState.value = false
        onClone(repository)
    }
}

/**
 * Returns the label as a composable lambda rather than drawing it; the selected model is shown
 * semibold.
 */
internal fun AgentScreenItemLabel(selected: Boolean, model: DiscoveredModel): @Composable () -> Unit = {
    Text(
        model.displayName,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

@Composable
internal fun ProjectCard(
    project: Project,
    running: Boolean,
    projectTerminalRunning: Boolean,
    androidBuildRunning: Boolean,
    onOpen: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // Plain remember flags drive the rename and delete dialogs drawn after the card. They start
    // closed each time the card enters composition.
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(project.name, fontWeight = FontWeight.Bold)
            if (project.subtitle.isNotBlank()) Text(project.subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // One dot stands for any of the three running kinds, with no hint which one.
            if (running || projectTerminalRunning || androidBuildRunning) Text("●", color = pocketGreen)
            Row {
                TextButton(onClick = { renaming = true }) { Text(stringResource(R.string.ws_rename_project)) }
                TextButton(onClick = { deleting = true }) { Text(stringResource(R.string.ws_delete_project)) }
            }
        }
    }
    // The dismiss lambda clears the flag, and the new name goes straight to onRename.
    if (renaming) {
        NameInputDialog(stringResource(R.string.ws_rename_project), stringResource(R.string.ws_project_name), project.name, stringResource(R.string.fm_rename), { renaming = false }, onRename)
    }
    if (deleting) {
        // Deletion happens only from the confirm button, which clears the flag before calling
        // onDelete; dismissing or cancelling just clears it.
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text(stringResource(R.string.ws_delete_project_title)) },
            text = { Text(stringResource(R.string.ws_delete_project_desc, project.name)) },
            confirmButton = { TextButton(onClick = { deleting = false; onDelete() }) { Text(stringResource(R.string.fm_delete)) } },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

@Composable
internal fun ProviderChoiceRow(provider: ProviderKind, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio share one handler, so the whole padded row is the tap target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Column {
            Text(stringResource(provider.titleRes), fontWeight = FontWeight.SemiBold)
            Text(stringResource(provider.subtitleRes), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun RepositoryCardContent(repository: GitHubRepository) {
    Column(Modifier.padding(12.dp)) {
        Text(repository.nameWithOwner, fontWeight = FontWeight.SemiBold)
        // A blank description adds no line.
        if (repository.description.isNotBlank()) Text(repository.description, fontSize = 12.sp)
    }
}

@Composable
internal fun AndroidHealthCheckCard(check: AndroidHealthCheck, clipboard: ClipboardManager, onHealthFix: (AndroidHealthCheck) -> Unit) {
    // Tapping anywhere on the card copies the detail text to the clipboard.
    Card(Modifier.fillMaxWidth().clickable { clipboard.setText(AnnotatedString(check.detail)) }) {
        Column(Modifier.padding(12.dp)) {
            // The title colour marks a pass in green or a fail in the theme's error colour.
            Text(check.title, fontWeight = FontWeight.Bold, color = if (check.ok) pocketGreen else MaterialTheme.colorScheme.error)
            Text(check.detail, fontSize = 12.sp)
            // A fix button appears only for a failing check that has a fix label, and it passes
            // the whole check back.
            check.fixLabel?.takeIf { !check.ok }?.let { TextButton(onClick = { onHealthFix(check) }) { Text(it) } }
        }
    }
}

@Composable
internal fun ColumnScope.ChangeCardContent(
    expandedPath: MutableState<String?>,
    expanded: Boolean,
    change: ChangeItem,
    onUndoFile: (String) -> Unit,
    onKeepFile: (String) -> Unit,
) {
    // The header row toggles expansion through ChangeExpandToggle, built from the current expanded
    // flag, the change and the shared expanded-path holder.
    Row(Modifier.fillMaxWidth().clickable(onClick = ChangeExpandToggle(expanded, change, expandedPath)).padding(12.dp)) {
        Text(change.path, modifier = Modifier.weight(1f), fontFamily = FontFamily.Monospace)
        // Line counts read like "+12 -3".
        Text("+${change.added} -${change.removed}", fontSize = 12.sp)
    }
    // The full diff text is drawn only for the expanded change.
    if (expanded) Text(change.diff, modifier = Modifier.padding(12.dp), fontFamily = FontFamily.Monospace, fontSize = 11.sp)
    Row {
        // Undo and keep both receive the expanded-path holder along with the file callback.
        TextButton(onClick = UndoChangeAction(onUndoFile, change, expandedPath)) { Text(stringResource(R.string.chat_undo_changes)) }
        TextButton(onClick = KeepChangeAction(onKeepFile, change, expandedPath)) { Text(stringResource(R.string.chat_keep_changes)) }
    }
}

@Composable
internal fun MessageBubble(message: ChatMessage, onRunInTerminal: (String?) -> Unit, onOpenAttachment: (FileChange?) -> Unit) {
    // User messages get a light orange tint at 15% opacity; other messages use the surface variant
    // colour.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (message.isUser) pocketOrange.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            MarkdownText(message.text, onRunInTerminal = onRunInTerminal)
            // Each attachment is a tappable name that opens a FileChange built from its path and
            // name.
            message.attachments.forEach { attachment ->
                Text(attachment.name, color = pocketOrange, modifier = Modifier.clickable { onOpenAttachment(FileChange(attachment.path, attachment.name)) })
            }
        }
    }
}

@Composable
internal fun WorkBlockCard(message: ChatMessage) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Work items come first in monospace, then the message text, which is skipped when
            // blank.
            message.workItems.forEach { Text(it, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }
            if (message.text.isNotBlank()) MarkdownText(message.text)
        }
    }
}

@Composable
internal fun FolderActionItems(onNewFile: () -> Unit, onNewFolder: () -> Unit, onUpload: () -> Unit) {
    // The icons have no content description; the text beside each one names the action.
    DropdownMenuItem(text = { Text(stringResource(R.string.fm_new_file)) }, onClick = onNewFile, leadingIcon = { Icon(Icons.Default.NoteAdd, null) })
    DropdownMenuItem(text = { Text(stringResource(R.string.fm_new_folder)) }, onClick = onNewFolder, leadingIcon = { Icon(Icons.Default.CreateNewFolder, null) })
    DropdownMenuItem(text = { Text(stringResource(R.string.fm_upload_here)) }, onClick = onUpload, leadingIcon = { Icon(Icons.Default.Upload, null) })
}
