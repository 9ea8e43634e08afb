/*
 * Wraps a cleanup lambda as a DisposableEffectResult; dispose() simply runs it.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeEffect(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
