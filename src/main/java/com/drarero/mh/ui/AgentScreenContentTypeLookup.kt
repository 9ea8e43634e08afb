/*
 * Maps a list index to the content type computed for that item's string.
 */
package com.drarero.mh.ui

internal class AgentScreenContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
