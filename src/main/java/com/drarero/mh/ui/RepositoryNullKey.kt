package com.drarero.mh.ui

/**
 * Key function that gives every item a null key, whatever the item is.
 */
object RepositoryNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
