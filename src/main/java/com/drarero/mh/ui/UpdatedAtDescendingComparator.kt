package com.drarero.mh.ui

import com.drarero.mh.model.ProjectChat

/** Orders by last activity, most recent first. */
internal class UpdatedAtDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so larger updatedAtMillis sorts first; any element that is not a
     * ProjectChat throws ClassCastException.
     */
    override fun compare(o1: T, o2: T) =
        compareValues(
            (o2 as ProjectChat).updatedAtMillis,
            (o1 as ProjectChat).updatedAtMillis,
        )
}
