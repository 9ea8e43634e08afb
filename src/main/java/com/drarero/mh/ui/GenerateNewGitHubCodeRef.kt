/*
 * Presents MainViewModel.generateNewGitHubCode as a no-argument callback object that holds the
 * view model.
 */
package com.drarero.mh.ui

internal class GenerateNewGitHubCodeRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.generateNewGitHubCode()
}
