package com.drarero.mh.ui

/**
 * Returns null for every item, whatever is passed in.
 */
object FilesTabEntryNullKey : Function1<Any?, Any?> {
    /**
     * An object, so one shared instance serves every caller without capturing anything.
     */
    override fun invoke(item: Any?) = null
}
