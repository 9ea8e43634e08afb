package com.drarero.mh.ui

class ProviderContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the item is still read so the index is checked
        items[index]
        return null
    }
}
