/*
 * Gives a lazy list index the key derived from the repository stored there.
 */
package com.drarero.mh.ui

import com.drarero.mh.network.GitHubRepository

class RepositoryItemKey(
    private val key: (GitHubRepository) -> Any,
    private val items: List<GitHubRepository>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
