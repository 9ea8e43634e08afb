/*
 * Callback object that forwards to leaveEditor with the opened file, the cancel callback and the
 * unsaved-changes dialog state it captured.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState

internal class FileViewerLeaveEditor(
    private val file: OpenedFileState,
    private val onCancelEdit: () -> Unit,
    private val showUnsavedDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        leaveEditor(file, onCancelEdit, showUnsavedDialogState)
    }
}
