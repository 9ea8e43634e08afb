/*
 * Disposal result that clears the view's keep-screen-on flag when Compose disposes the owning
 * effect, so the screen can turn off again.
 */
package com.drarero.mh.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class RuntimeInstallationKeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
