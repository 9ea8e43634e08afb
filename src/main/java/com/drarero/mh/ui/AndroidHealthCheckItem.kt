/*
 * Draws the health check at a given position of a lazy list as an AndroidHealthCheckCard, passing
 * the clipboard and fix callback through unchanged.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import com.drarero.mh.runtime.AndroidHealthCheck

@Composable
internal fun LazyItemScope.AndroidHealthCheckItem(
    items: List<AndroidHealthCheck>,
    index: Int,
    clipboard: ClipboardManager,
    onHealthFix: (AndroidHealthCheck) -> Unit,
) {
    // The index must be within items, or the lookup throws.
    val check = items[index]
    AndroidHealthCheckCard(
        check = check,
        clipboard = clipboard,
        onHealthFix = onHealthFix,
    )
}
