/*
 * Suspends for two seconds and then clears the copied flag; if the coroutine is cancelled during
 * the delay, the flag stays set.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class FileCopiedReset(
    private val copiedState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        delay(2000)
        setCopied(copiedState, false)
    }
}
