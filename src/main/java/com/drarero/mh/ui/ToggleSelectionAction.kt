/*
 * Zero-argument callback that passes its captured entry to the selection toggle each time it runs.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry

internal class ToggleSelectionAction(
    private val onToggleSelection: (WorkspaceEntry) -> Unit,
    private val entry: WorkspaceEntry,
) : () -> Unit {
    override fun invoke() {
        onToggleSelection(entry)
    }
}
