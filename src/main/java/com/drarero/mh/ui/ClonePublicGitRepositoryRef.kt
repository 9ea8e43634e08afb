/*
 * Forwards each repository URL string, unchanged, to MainViewModel.clonePublicGitRepository as a
 * callback.
 */
package com.drarero.mh.ui

internal class ClonePublicGitRepositoryRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(repositoryUrl: String) = viewModel.clonePublicGitRepository(repositoryUrl)
}
