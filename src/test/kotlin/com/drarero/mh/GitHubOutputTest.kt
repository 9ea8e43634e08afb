/*
 * Checks how the app reads gh CLI output: the device-code prompt, the JSON repository list, and
 * the mapping of a failed sign-in's exit code and text to a user message.
 */
package com.drarero.mh

import com.drarero.mh.network.GitHubRepository
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.gitHubLoginFailure
import com.drarero.mh.ui.parseGitHubDeviceCode
import com.drarero.mh.ui.parseGitHubRepositories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GitHubOutputTest {
    @Test
    fun ghOutputIsRead() {
        val prompt = "! First copy your one-time code: AB12-CD34\nPress Enter to open https://github.com/login/device in your browser... "
        assertEquals("AB12-CD34" to "https://github.com/login/device", parseGitHubDeviceCode(prompt))
        // The code line alone, without the URL line, gives null.
        assertNull(parseGitHubDeviceCode(prompt.lines().first()))
        val list = """[{"nameWithOwner":"octo/a","description":"say \"hi\"","isPrivate":true},{"nameWithOwner":"octo/b","description":"","isPrivate":false}]"""
        // Text before the JSON array is skipped, and an empty description with isPrivate false
        // equals GitHubRepository built from the name alone.
        assertEquals(listOf(GitHubRepository("octo/a", "say \"hi\"", true), GitHubRepository("octo/b")), parseGitHubRepositories("note\n$list\n"))

        val viewModel = MainViewModel(RuntimeEnvironment.getApplication())
        assertEquals("The code has expired. Get a new code and try again.", viewModel.gitHubLoginFailure(1, "error: expired_token: the device code has expired"))
        // Blank lines around the HTTP error are ignored.
        assertEquals("GitHub could not be reached: HTTP 502: Bad Gateway", viewModel.gitHubLoginFailure(1, "\nHTTP 502: Bad Gateway\n"))
        // Only the error: line is quoted; the '! code' line is dropped.
        assertEquals("GitHub sign-in failed: error: authentication cancelled", viewModel.gitHubLoginFailure(1, "! code\nerror: authentication cancelled\n"))
        // With no readable output, the message falls back to the exit code.
        assertEquals("GitHub sign-in ended with exit code 2.", viewModel.gitHubLoginFailure(2, " \n"))
    }
}
