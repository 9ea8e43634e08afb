/*
 * Turns a per-change key function into a lookup by list index.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ChangeItem

fun ChangesTabItemKey(
    key: (ChangeItem) -> Any,
    items: List<ChangeItem>,
) : (Int) -> Any {
    return { index -> key(items[index]) }
}
