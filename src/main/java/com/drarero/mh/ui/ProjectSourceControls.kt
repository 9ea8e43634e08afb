/*
 * Draws the Projects tab's buttons for new, quick, ZIP and Git-clone projects, plus the one text
 * dialog used by new and clone. The dialog variable holds the open dialog's title string id, which
 * also tells which action its confirm runs. The ZIP button goes through the system document
 * picker, and each action is handed to a reference object built from the view model. The ZIP and
 * clone buttons are disabled while their flags in state are set, and progress and messages come
 * straight from state.
 */
package com.drarero.mh.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarero.mh.R

/** New, quick, ZIP and Git clone buttons of the Projects tab, with their dialogs. */
@Composable
internal fun ProjectSourceControls(viewModel: MainViewModel, state: AppUiState) {
    // This holds the title id of the open dialog, or null when none is open.
    var dialog by remember { mutableStateOf<Int?>(null) }
    // A cancelled picker gives a null uri, and then nothing happens.
    val importZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(ImportZipProjectRef(viewModel)) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { dialog = R.string.projects_new_project }) { Text(stringResource(R.string.projects_new_project)) }
            // The click handler is remembered per view model, so recomposition keeps the same
            // object.
            OutlinedButton(onClick = remember(viewModel) { CreateQuickProjectRef(viewModel) }) { Text(stringResource(R.string.projects_quick_project)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The picker is filtered to the application/zip MIME type.
            OutlinedButton(onClick = { importZip.launch(arrayOf("application/zip")) }, enabled = !state.zipImportRunning) { Text(stringResource(R.string.projects_zip_file)) }
            OutlinedButton(onClick = { dialog = R.string.ws_clone_git_title }, enabled = !state.gitCloneRunning) { Text(stringResource(R.string.projects_clone)) }
        }
        if (state.zipImportRunning) Text(stringResource(R.string.projects_importing))
        // Clone progress text comes from installDetail.
        if (state.gitCloneRunning) state.installDetail?.let { Text(it) }
        state.message?.let { Text(it) }
    }
    dialog?.let { title ->
        val clone = title == R.string.ws_clone_git_title
        NameInputDialog(stringResource(title), stringResource(if (clone) R.string.ws_https_git_url else R.string.ws_project_name), "",
            stringResource(if (clone) R.string.ws_clone_project else R.string.ws_create), { dialog = null }) {
            // The raw text is passed on; trimming and validation happen in the actions.
            if (clone) ClonePublicGitRepositoryRef(viewModel)(it) else CreateProjectRef(viewModel)(it)
        }
    }
}

/** A dialog with one text field; confirm hands the text on and closes. */
@Composable
internal fun NameInputDialog(title: String, label: String, initial: String, confirm: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The text is reset whenever initial changes.
    var text by remember(initial) { mutableStateOf(initial) }
    // Confirm calls onDismiss before onConfirm, so the dialog closes before the action runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, label = { Text(label) }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm(text) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
