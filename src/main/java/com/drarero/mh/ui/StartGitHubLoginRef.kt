/*
 * Exposes MainViewModel.startGitHubLogin as a no-argument callback that forwards each call.
 */
package com.drarero.mh.ui

internal class StartGitHubLoginRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.startGitHubLogin()
}
