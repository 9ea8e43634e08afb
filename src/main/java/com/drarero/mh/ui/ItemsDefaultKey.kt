/*
 * A key function that ignores its item and always returns null.
 */
package com.drarero.mh.ui

private val ItemsDefaultKey: (Any) -> Any? = { null }
