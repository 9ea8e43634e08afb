/*
 * Draws one lazy-list row by looking up the message at the given index and choosing how to show
 * it.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drarero.mh.model.ChatMessage

internal class ChatTabItemContent(
    private val items: List<ChatMessage>,
    private val onRunInTerminal: (String?) -> Unit,
    private val onOpenAttachment: (FileChange?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Messages that carry work items become a card, and only the others get the terminal and
        // attachment callbacks.
        if (message.workItems.isNotEmpty()) WorkBlockCard(message)
        else MessageBubble(message, onRunInTerminal, onOpenAttachment)
    }
}
