package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.logoutAntigravity as a no-argument callback.
 */
private class LogoutAntigravityRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.logoutAntigravity()
}
