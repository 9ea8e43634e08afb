package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.checkAgentUpdates as a no-argument callback.
 */
private class CheckAgentUpdatesRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.checkAgentUpdates()
}
