package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.startAntigravityLogin as a no-argument callback.
 */
private class StartAntigravityLoginRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.startAntigravityLogin()
}
