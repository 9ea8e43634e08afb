/*
 * Keeps a primary entry ordering and breaks its ties by comparing entry names with the supplied
 * string comparator.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry
import java.util.Comparator

class ThenByComparator(
    private val primary: Comparator<WorkspaceEntry>,
    private val comparator: Comparator<in String>,
) : Comparator<WorkspaceEntry> {
    override fun compare(a: WorkspaceEntry, b: WorkspaceEntry): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0)
            previousCompare
        else
            comparator.compare(a.name, b.name)
    }
}
