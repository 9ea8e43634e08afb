/*
 * Exposes MainViewModel.clearDebugUpdateManifestUrl as a no-argument callback that forwards each
 * call.
 */
package com.drarero.mh.ui

internal class ClearDebugUpdateManifestUrlRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearDebugUpdateManifestUrl()
}
