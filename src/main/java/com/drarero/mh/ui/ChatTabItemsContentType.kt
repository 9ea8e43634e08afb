/*
 * Maps a lazy-list index to a content type by applying the supplied function to the message at
 * that index.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ChatMessage

internal class ChatTabItemsContentType(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
