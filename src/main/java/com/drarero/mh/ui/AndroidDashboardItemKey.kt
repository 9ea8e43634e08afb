/*
 * Turns a per-check key function into a lookup by list index; an index outside the list throws.
 */
package com.drarero.mh.ui

import com.drarero.mh.runtime.AndroidHealthCheck

fun AndroidDashboardItemKey(
    key: (AndroidHealthCheck) -> Any,
    items: List<AndroidHealthCheck>,
) : (Int) -> Any {
    return { index -> key(items[index]) }
}
