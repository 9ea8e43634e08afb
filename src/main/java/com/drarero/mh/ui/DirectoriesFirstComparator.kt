/*
 * Orders workspace entries so directories come before files, and leaves two entries of the same
 * kind equal.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry
import java.util.Comparator
import kotlin.comparisons.compareValuesBy

class DirectoriesFirstComparator : Comparator<WorkspaceEntry> {
    override fun compare(a: WorkspaceEntry, b: WorkspaceEntry): Int {
        // The arguments are swapped because false sorts before true, so a directory a against a
        // file b gives a negative result.
        return compareValuesBy(b, a) { it.isDirectory }
    }

}
