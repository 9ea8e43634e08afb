/*
 * Adapts a Boolean change handler to the toggle callback; the incoming value is never read, so the
 * entry is toggled whatever that value is.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry

internal class ToggleSelectionOnChange(
    private val onToggleSelection: (WorkspaceEntry) -> Unit,
    private val entry: WorkspaceEntry,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        onToggleSelection(entry)
    }
}
