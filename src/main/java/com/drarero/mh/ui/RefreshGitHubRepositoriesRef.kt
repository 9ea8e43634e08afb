/*
 * Adapts MainViewModel.refreshGitHubRepositories into a no-argument callback, delegating every
 * invocation directly.
 */
package com.drarero.mh.ui

internal class RefreshGitHubRepositoriesRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshGitHubRepositories()
}
