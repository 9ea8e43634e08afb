/*
 * A private function that ignores its argument and always returns null.
 */
package com.drarero.mh.ui

private val ChangesTabNullKey = { _: Any -> null }
