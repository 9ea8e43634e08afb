/*
 * Maps a list index to the non-null key computed for that item's string.
 */
package com.drarero.mh.ui

internal class AgentScreenItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
