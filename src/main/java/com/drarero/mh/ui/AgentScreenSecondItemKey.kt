/*
 * Maps a list index to its item's key, typed as a nullable Any.
 */
package com.drarero.mh.ui

internal class AgentScreenSecondItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
