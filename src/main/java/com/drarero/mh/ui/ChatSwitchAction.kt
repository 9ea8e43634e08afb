/*
 * A click handler that passes the bound chat's id to the switch callback.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ProjectChat

internal class ChatSwitchAction(
    private val onSwitch: (String) -> Unit,
    private val chat: ProjectChat,
) : () -> Unit {
    override fun invoke() = onSwitch(chat.id)
}
