/*
 * Looks up the entry at an index and returns its computed key.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry

class FilesTabEntryKey(
    private val key: (WorkspaceEntry) -> Any,
    private val items: List<WorkspaceEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
