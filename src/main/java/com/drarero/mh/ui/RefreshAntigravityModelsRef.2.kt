package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.refreshAntigravityModels as a no-argument callback.
 */
private class RefreshAntigravityModelsRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshAntigravityModels()
}
