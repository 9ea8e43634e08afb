package com.drarero.mh.ui

/**
 * Lambda that returns null for any input.
 */
private val AndroidDashboardNullKey = { _: Any -> null }
