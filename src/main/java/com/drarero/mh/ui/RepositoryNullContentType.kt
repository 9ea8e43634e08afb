package com.drarero.mh.ui

/**
 * Content type function that gives every item a null content type, whatever the item is.
 */
object RepositoryNullContentType : (Any?) -> Any? {
    /**
     * A single shared object, so callers hand over the same function instance every time.
     */
    override fun invoke(item: Any?): Any? = null
}
