/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.drarero.mh.ui

internal val AndroidDashboardNullContentType = { _: Any -> null }
