package com.drarero.mh.ui

import com.drarero.mh.network.GitHubRepository

internal fun MainViewModel.startGitHubLogin(): Unit = TODO("[github]")
internal fun MainViewModel.generateNewGitHubCode(): Unit = TODO("[github]")
internal fun MainViewModel.refreshGitHubRepositories(): Unit = TODO("[github]")
internal fun MainViewModel.cloneGitHubRepository(repository: GitHubRepository): Unit = TODO("[github]")
internal fun MainViewModel.disconnectGitHub(): Unit = TODO("[github]")
internal fun MainViewModel.runGitHubCli(args: List<String>): Pair<Int, String> = TODO("[github]")
