/*
 * A click handler for a change. It first clears the expanded path by writing its value directly,
 * then passes the change's path to the undo callback.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.model.ChangeItem

class UndoChangeAction(
    private val onUndoFile: (String) -> Unit,
    private val change: ChangeItem,
    private val expandedPath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedPath.value = null
        onUndoFile(change.path)
    }
}
