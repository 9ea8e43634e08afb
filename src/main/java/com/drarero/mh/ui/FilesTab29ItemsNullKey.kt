/*
 * A function that ignores its argument and always returns null.
 */
package com.drarero.mh.ui

object FilesTab29ItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
