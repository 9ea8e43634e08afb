/*
 * Callback object that closes an entry menu by writing false into the open-state it shares with
 * its caller.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState

internal class CloseEntryMenu(
    private val entryMenuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setEntryMenuOpen(entryMenuOpenState, false)
    }
}
