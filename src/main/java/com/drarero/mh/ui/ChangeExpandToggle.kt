/*
 * A click handler for a change. If the change is expanded, it collapses it by setting the shared
 * path to null. Otherwise it sets the shared path to this change's path, through
 * setChangesExpandedPath.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.model.ChangeItem

class ChangeExpandToggle(
    private val expanded: Boolean,
    private val change: ChangeItem,
    private val expandedPath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setChangesExpandedPath(expandedPath, if (expanded) null else change.path)
    }
}
