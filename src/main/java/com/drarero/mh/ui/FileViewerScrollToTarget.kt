/*
 * Jumps the code list straight to the target item without animation; a null target makes the call
 * do nothing.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.lazy.LazyListState

internal class FileViewerScrollToTarget(
    private val targetIndex: Int?,
    private val codeListState: LazyListState,
) {
    suspend operator fun invoke() {
        targetIndex?.let { codeListState.scrollToItem(it) }
    }
}
