/*
 * Toggles a directory's expanded state with the same steps as a directory tap, but with no
 * selection-mode check. Whether it opens or closes depends on the expanded set captured at
 * construction.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.model.WorkspaceEntry

internal class ExpandDirectoryAction(
    private val expandedSet: Set<String>,
    private val entry: WorkspaceEntry,
    private val onLoadDirectory: (String) -> Unit,
    private val expandedDirectoriesState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Only an expansion asks for the directory's contents to be loaded.
        if (!expandedSet.contains(entry.path)) onLoadDirectory(entry.path)
        setExpandedDirectories(
            expandedDirectoriesState,
            if (expandedSet.contains(entry.path)) {
                // Collapsing also drops every expanded subdirectory.
                getExpandedDirectories(expandedDirectoriesState).filterNot {
                    // Matching on the path plus a slash avoids removing look-alike siblings.
                    it == entry.path || it.startsWith("${entry.path}/")
                }
            } else {
                getExpandedDirectories(expandedDirectoriesState) + entry.path
            },
        )
    }
}
