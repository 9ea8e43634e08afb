/*
 * Keeps a primary entry ordering and breaks its ties by the natural order of names. That order is
 * case-sensitive, so "B" sorts before "a".
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry
import java.util.Comparator
import kotlin.comparisons.compareValuesBy

class ThenByNameComparator(
    private val primary: Comparator<WorkspaceEntry>,
) : Comparator<WorkspaceEntry> {
    override fun compare(a: WorkspaceEntry, b: WorkspaceEntry): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0)
            previousCompare
        else
            compareValuesBy(a, b) { it.name }
    }
}
