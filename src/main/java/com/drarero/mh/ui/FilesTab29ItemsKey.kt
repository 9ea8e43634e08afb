/*
 * Turns a list index into the key computed for the entry at that index.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry

class FilesTab29ItemsKey(
    private val key: (WorkspaceEntry) -> Any,
    private val items: List<WorkspaceEntry>,
) : Function1<Int, Any> {
    override fun invoke(it: Int) = key(items.get(it))
}
