/*
 * Turns a per-check content-type function into a lookup by list index over the given checks.
 */
package com.drarero.mh.ui

import com.drarero.mh.runtime.AndroidHealthCheck

fun AndroidDashboardContentType(
    contentType: (AndroidHealthCheck) -> Any?,
    items: List<AndroidHealthCheck>,
) : (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
