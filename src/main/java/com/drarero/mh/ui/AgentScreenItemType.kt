package com.drarero.mh.ui

import com.drarero.mh.network.DiscoveredModel

// Maps a list index to the content type of the model at that position.
class AgentScreenItemType(
    private val contentType: (DiscoveredModel) -> Any?,
    private val items: List<DiscoveredModel>
) : Function1<Int, Any?> {
    /**
     * Delegates to contentType so rows sharing a type can reuse compositions; index must be within
     * items.
     */
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
