package com.drarero.mh.ui

/**
 * Returns null for every item, whatever is passed in.
 */
object FilesTab25ItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
