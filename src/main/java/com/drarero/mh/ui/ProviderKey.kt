/*
 * Adapts an index-and-item key function to an index-only key lookup.
 */
package com.drarero.mh.ui

class ProviderKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
