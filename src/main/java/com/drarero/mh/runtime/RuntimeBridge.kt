/*
 * Trims chat history to a character budget by walking from newest to oldest, and picks a fixed
 * placeholder key by provider kind.
 */
package com.drarero.mh.runtime

import com.drarero.mh.model.ChatMessage
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile

// Keeps the newest messages that fit the budget; the oldest kept one may be cut to its tail.
internal fun List<ChatMessage>.recentWithinCharacterBudget(maxCharacters: Int): List<ChatMessage> {
    var remaining = maxCharacters
    if (remaining <= 0 || isEmpty()) return emptyList()
    val selected = ArrayDeque<ChatMessage>()
    for (message in asReversed()) {
        if (remaining <= 0) break
        val text = if (message.text.length <= remaining) {
            message.text
        } else {
            message.text.takeLast(remaining)
        }
        // Adding at the front undoes the reversed walk, so output stays oldest first; e.g. budget
        // 10 over "abcdef", "ghij", "klm" gives "def", "ghij", "klm".
        selected.addFirst(message.copy(text = text))
        remaining -= text.length
        if (text.length < message.text.length) break
    }
    return selected.toList()
}

internal fun localServerPlaceholderKey(profile: ProviderProfile): String = when (profile.kind) {
    // Only CUSTOM profiles get the fixed placeholder text.
    ProviderKind.CUSTOM -> "no-key-required"
    else -> ""
}
