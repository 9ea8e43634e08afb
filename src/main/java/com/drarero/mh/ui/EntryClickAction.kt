/*
 * Handles a tap on a workspace entry. In selection mode the tap only toggles selection; otherwise
 * a directory expands or collapses and a file opens. Whether the directory counts as open comes
 * from the set captured at construction, while the expanded list itself is read again from state
 * at the moment it is rewritten.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.model.WorkspaceEntry

internal class EntryClickAction(
    private val selectionMode: Boolean,
    private val onToggleSelection: (WorkspaceEntry) -> Unit,
    private val entry: WorkspaceEntry,
    private val expandedSet: Set<String>,
    private val onLoadDirectory: (String) -> Unit,
    private val onOpenFile: (WorkspaceEntry) -> Unit,
    private val expandedDirectoriesState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            onToggleSelection(entry)
            return
        }
        if (entry.isDirectory) {
            // A load is requested only when expanding, so collapsing never reloads the directory.
            if (!expandedSet.contains(entry.path)) onLoadDirectory(entry.path)
            setExpandedDirectories(
                expandedDirectoriesState,
                if (expandedSet.contains(entry.path)) {
                    // Collapsing also drops every expanded subdirectory.
                    getExpandedDirectories(expandedDirectoriesState).filterNot {
                        // The trailing slash matters: collapsing "src" drops "src/a" but keeps a
                        // sibling such as "src2".
                        it == entry.path || it.startsWith("${entry.path}/")
                    }
                } else {
                    getExpandedDirectories(expandedDirectoriesState) + entry.path
                },
            )
        } else {
            onOpenFile(entry)
        }
    }
}
