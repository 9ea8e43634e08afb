/*
 * Turns a per-change content-type function into a lookup by list index.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ChangeItem

fun ChangesTabContentType(
    contentType: (ChangeItem) -> Any?,
    items: List<ChangeItem>,
) : (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
