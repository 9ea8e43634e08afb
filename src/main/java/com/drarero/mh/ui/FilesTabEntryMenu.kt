/*
 * Builds the items of one entry's dropdown menu. Folders get two name-dialog actions and an upload
 * action, passed as handlers to FolderActionItems. Files get share and save-a-copy items instead.
 * Both kinds then get rename and delete after a divider. Each action either calls a callback with
 * the entry's path or writes shared state, nameDialog or deleteTarget, for other code to act on.
 * It must be invoked with a ColumnScope, such as a dropdown menu's content.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drarero.mh.R
import com.drarero.mh.model.WorkspaceEntry

/**
 * Holds no state of its own. The three MutableState fields are passed in, so writes here reach
 * every other holder of the same state objects.
 */
internal class FilesTabEntryMenu(
    private val entry: WorkspaceEntry,
    private val onUploadInto: (String) -> Unit,
    private val onShareFile: (String) -> Unit,
    private val onSaveFileCopy: (String) -> Unit,
    private val entryMenuOpen: MutableState<Boolean>,
    private val nameDialog: MutableState<FileNameDialog?>,
    private val deleteTarget: MutableState<WorkspaceEntry?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Every handler closes the menu before acting, so the menu is already gone when a
        // dialog or callback takes over; each is rebuilt only when its inputs change.
        if (entry.isDirectory) {
            // Both dialog handlers open FileNameDialog.Create under the folder's path and differ
            // only in the boolean flag. The upload handler hands the folder path to onUploadInto.
            FolderActionItems(
                remember(entry) { { entryMenuOpen.value = false; nameDialog.value = FileNameDialog.Create(entry.path, false) } },
                remember(entry) { { entryMenuOpen.value = false; nameDialog.value = FileNameDialog.Create(entry.path, true) } },
                remember(onUploadInto, entry) { { entryMenuOpen.value = false; onUploadInto(entry.path) } },
            )
        } else {
            // Each file action passes only the file's path, not the whole entry, to its callback.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.fm_share)) },
                onClick = remember(onShareFile, entry) { { entryMenuOpen.value = false; onShareFile(entry.path) } },
                leadingIcon = { Icon(Icons.Default.Share, null) },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.fm_save_copy)) },
                onClick = remember(onSaveFileCopy, entry) { { entryMenuOpen.value = false; onSaveFileCopy(entry.path) } },
                leadingIcon = { Icon(Icons.Default.SaveAlt, null) },
            )
        }
        // The divider and the two items below it are shown for files and folders alike.
        HorizontalDivider()
        // Rename needs only entry as a remember key because it calls no passed-in callback. It
        // seeds the dialog with the entry's current path and name.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.fm_rename)) },
            onClick = remember(entry) { { entryMenuOpen.value = false; nameDialog.value = FileNameDialog.Rename(entry.path, entry.name) } },
            leadingIcon = { Icon(Icons.Default.DriveFileRenameOutline, null) },
        )
        // Delete only records the target entry; acting on deleteTarget happens wherever that state is observed.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.fm_delete)) },
            onClick = remember(entry) { { entryMenuOpen.value = false; deleteTarget.value = entry } },
            leadingIcon = { Icon(Icons.Default.Delete, null) },
        )
    }
}
