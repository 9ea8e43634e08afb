/*
 * Logs out of github.com through the GitHub CLI, adding --user only when a non-blank active login
 * is given.
 */
package com.drarero.mh.ui

import com.drarero.mh.R

internal fun MainViewModel.disconnectGitHubResult(activeLogin: String?): Result<Unit> = runCatching {
    val args = buildList {
        addAll(listOf("auth", "logout", "--hostname", "github.com"))
        activeLogin?.takeIf(String::isNotBlank)?.let { addAll(listOf("--user", it)) }
    }
    val (exit, output) = runGitHubCli(args)
    // On a nonzero exit, the last non-blank output line becomes the failure message.
    check(exit == 0) {
        output.lineSequence().lastOrNull(String::isNotBlank)
            ?: str(R.string.vm_github_logout_failed)
    }
}
