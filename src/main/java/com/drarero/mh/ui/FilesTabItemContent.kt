/*
 * Draws one row of a lazily built workspace tree: the row is indented by depth, and in selection
 * mode it carries a checkbox, directories get an expand chevron and a child count, and files get a
 * size label and a divider below. An instance holds the list, the selection state and the
 * callbacks, and calling it with an item scope and an index renders items[index]. A row tap
 * toggles selection in selection mode, otherwise it expands a directory through
 * ExpandDirectoryAction or opens a file. When file operations are allowed outside selection mode,
 * a long press or the trailing button opens a dropdown built by FilesTabEntryMenu. That menu
 * receives the row's menu flag together with the shared nameDialog and deleteTarget states.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarero.mh.R
import com.drarero.mh.model.WorkspaceEntry
import com.drarero.mh.ui.theme.pocketOrange

/**
 * items is indexed to find the row's entry, while files is used only to work out directory
 * checkbox state. expandedSet drives the chevron and is handed, with expandedDirectories and
 * onLoadDirectory, to ExpandDirectoryAction.
 */
internal class FilesTabItemContent(
    private val items: List<WorkspaceEntry>,
    private val selectionMode: Boolean,
    private val fileOpsEnabled: Boolean,
    private val onToggleSelection: (WorkspaceEntry) -> Unit,
    private val expandedSet: Set<String>,
    private val onLoadDirectory: (String) -> Unit,
    private val expandedDirectories: MutableState<List<String>>,
    private val onOpenFile: (WorkspaceEntry) -> Unit,
    private val exportSelection: ExportSelection,
    private val files: List<WorkspaceEntry>,
    private val onUploadInto: (String) -> Unit,
    private val onShareFile: (String) -> Unit,
    private val onSaveFileCopy: (String) -> Unit,
    private val nameDialog: MutableState<FileNameDialog?>,
    private val deleteTarget: MutableState<WorkspaceEntry?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val entry = items[index]
        // Each row remembers its own menu-open flag. The long press and the trailing button set it
        // to true, and the dropdown's dismiss sets it back to false.
        val fileMenuExpanded = remember { mutableStateOf<Boolean>(false) }

        // Clickable comes before padding, so the indent and vertical padding stay inside the
        // tappable area. The indent is 20 dp per depth level, so depth 2 gives 40 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = {
                        if (!selectionMode && fileOpsEnabled) fileMenuExpanded.value = true
                    },
                    onClick = {
                        if (selectionMode) {
                            // Selection mode is checked first, so tapping a directory then toggles
                            // its selection instead of expanding it.
                            onToggleSelection(entry)
                        } else if (entry.isDirectory) {
                            // The action is built fresh and invoked at once, the same way the
                            // chevron's click handles it.
                            ExpandDirectoryAction(expandedSet, entry, onLoadDirectory, expandedDirectories)()
                        } else {
                            onOpenFile(entry)
                        }
                    },
                )
                .padding(start = (entry.depth * 20).dp)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectionMode) {
                if (entry.isDirectory) {
                    // A directory's tri-state value comes from filesTabSelectionState over
                    // exportSelection and files, while a file's checkbox reads
                    // exportSelection.includes on its path. Both boxes route to onToggleSelection,
                    // the same as a row tap.
                    val state = filesTabSelectionState(exportSelection, files, entry)
                    TriStateCheckbox(
                        state = state,
                        onClick = { onToggleSelection(entry) },
                    )
                } else {
                    Checkbox(
                        checked = exportSelection.includes(entry.path),
                        onCheckedChange = { onToggleSelection(entry) },
                    )
                }
                Spacer(modifier = Modifier.width(2.dp))
            }

            // Expand/collapse chevron
            if (entry.isDirectory) {
                val expandIcon = if (entry.path in expandedSet) {
                    Icons.Default.KeyboardArrowDown
                } else {
                    Icons.AutoMirrored.Filled.KeyboardArrowRight
                }
                Icon(
                    imageVector = expandIcon,
                    contentDescription = stringResource(
                        if (entry.path in expandedSet) R.string.collapse_folder else R.string.expand_folder,
                    ),
                    modifier = Modifier
                        .size(28.dp)
                        .clickable {
                            // The chevron's own clickable takes the tap, so it expands or
                            // collapses even in selection mode. The 5 dp padding inside the 28 dp
                            // target leaves an 18 dp glyph.
                            ExpandDirectoryAction(expandedSet, entry, onLoadDirectory, expandedDirectories)()
                        }.padding(5.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.width(5.dp))
            }

            val icon = if (entry.isDirectory) Icons.Default.Folder else Icons.Default.Description
            val tint = if (entry.isDirectory) {
                pocketOrange
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }

            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = tint,
            )

            Spacer(modifier = Modifier.width(11.dp))

            // A null childCount shows an ellipsis, for example "docs (…)", while a count of 3
            // gives "docs (3)".
            val text = if (entry.isDirectory) {
                "${entry.name} (${entry.childCount?.toString() ?: "…"})"
            } else {
                "${entry.name}"
            }
            val textColor = if (!entry.isDirectory) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            }

            // Weight 1f gives the name all the leftover width, which pushes the size label and the
            // menu button to the row's end.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = textColor,
            )

            if (!entry.isDirectory) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = formatFileSize(entry.sizeBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }

            // The Box anchors the dropdown to the button, and the whole menu is hidden while
            // selecting.
            if (!selectionMode) {
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // The disabled state matches the long-press guard, so neither path opens the
                    // menu when fileOpsEnabled is false.
                    IconButton(onClick = { fileMenuExpanded.value = true }, modifier = Modifier.size(32.dp), enabled = fileOpsEnabled) {
                        EntryMoreIcon(entry)()
                    }
                    DropdownMenu(expanded = fileMenuExpanded.value, onDismissRequest = { fileMenuExpanded.value = false }) {
                        // The menu content is invoked with the dropdown's column scope as its
                        // receiver.
                        FilesTabEntryMenu(entry, onUploadInto, onShareFile, onSaveFileCopy, fileMenuExpanded, nameDialog, deleteTarget).invoke(this)
                    }
                }
            }
        }

        // Divider under files only
        if (!entry.isDirectory) {
            // The divider starts 42 dp past the row indent, so a depth-1 file's divider begins at
            // 62 dp. It is drawn at 30% alpha.
            HorizontalDivider(
                modifier = Modifier.padding(start = (entry.depth * 20 + 42).dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.30f),
            )
        }
    }
}
