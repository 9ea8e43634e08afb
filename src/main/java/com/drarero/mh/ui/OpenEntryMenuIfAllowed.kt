/*
 * Opens the entry menu only outside selection mode and only while file operations are enabled; in
 * every other case the call does nothing.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState

internal class OpenEntryMenuIfAllowed(
    private val selectionMode: Boolean,
    private val fileOpsEnabled: Boolean,
    private val entryMenuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode && fileOpsEnabled) setEntryMenuOpen(entryMenuOpenState, true)
    }
}
