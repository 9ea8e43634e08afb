package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.clearDebugUpdateManifestUrl as a no-argument callback.
 */
private class ClearDebugUpdateManifestUrlRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearDebugUpdateManifestUrl()
}
