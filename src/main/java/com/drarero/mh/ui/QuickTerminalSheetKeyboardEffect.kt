/*
 * Effect body that sets the sheet fraction to 0.85 when the keyboard is visible; otherwise it
 * leaves the current fraction untouched.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

private class QuickTerminalSheetKeyboardEffect(
    private val keyboardVisible: Boolean,
    private val sheetFraction: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (keyboardVisible) {
            sheetFraction.floatValue = 0.85f
        }
    }
}
