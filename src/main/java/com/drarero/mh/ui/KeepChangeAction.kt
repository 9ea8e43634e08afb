/*
 * A click handler for a change. It first collapses any expanded change, then passes the change's
 * path to the keep callback.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.model.ChangeItem

class KeepChangeAction(
    private val onKeepFile: (String) -> Unit,
    private val change: ChangeItem,
    private val expandedPath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setChangesExpandedPath(expandedPath, null)
        onKeepFile(change.path)
    }
}
