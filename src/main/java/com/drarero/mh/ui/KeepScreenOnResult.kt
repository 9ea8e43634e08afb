/*
 * Disposal result that turns off the view's keep-screen-on flag once the effect leaves
 * composition.
 */
package com.drarero.mh.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnResult(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
