/*
 * Wraps the view model's GitHub clone call as a function value that forwards each repository.
 */
package com.drarero.mh.ui

import com.drarero.mh.network.GitHubRepository

internal class CloneGitHubRepositoryRef(
    private val receiver: MainViewModel,
) : Function1<GitHubRepository, Unit>{
    override fun invoke(repository: GitHubRepository) {
        receiver.cloneGitHubRepository(repository)
    }
}
