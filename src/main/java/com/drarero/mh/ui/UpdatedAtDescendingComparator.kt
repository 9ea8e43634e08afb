package com.drarero.mh.ui

import com.drarero.mh.model.ProjectChat

/** Orders by last activity, most recent first. */
internal class UpdatedAtDescendingComparator : Comparator<ProjectChat> {
    /**
     * Arguments are swapped so larger updatedAtMillis sorts first.
     */
    override fun compare(o1: ProjectChat, o2: ProjectChat) =
        compareValues(
            o2.updatedAtMillis,
            o1.updatedAtMillis,
        )
}
