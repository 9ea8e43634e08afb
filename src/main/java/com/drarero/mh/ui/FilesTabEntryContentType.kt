/*
 * Gives the content type, possibly null, of the entry at a list index.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.WorkspaceEntry

class FilesTabEntryContentType(
    private val contentType: (WorkspaceEntry) -> Any?,
    private val items: List<WorkspaceEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
