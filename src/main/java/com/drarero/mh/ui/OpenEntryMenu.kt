/*
 * Callback object that opens an entry menu by writing true into the open-state it shares with its
 * caller.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState

internal class OpenEntryMenu(
    private val entryMenuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setEntryMenuOpen(entryMenuOpenState, true)
    }
}
