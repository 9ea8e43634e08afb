/*
 * A GitHub repository by owner/name, with its description and privacy flag.
 */
package com.drarero.mh.network

data class GitHubRepository(
    val nameWithOwner: String,
    val description: String = "",
    val isPrivate: Boolean = false,
)
