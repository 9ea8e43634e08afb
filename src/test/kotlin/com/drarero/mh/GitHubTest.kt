/*
 * Exercises GitHub sign-in, repository listing, cloning and sign-out through MainActivity's view
 * model. Before any test runs, the view model is pointed at a local release server for runtime
 * downloads, and an account named octocat with two repositories is seeded into the installer's
 * rootfs folder. Sign-in has two phases: startGitHubLogin runs until a user code is shown
 * (AWAITING_USER), then continueGitHubLogin finishes it. The signIn helper does both and also
 * waits for the repository list. Each step is asynchronous, so tests poll model state with
 * awaitCondition before asserting.
 */
package com.drarero.mh

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.drarero.mh.network.GitHubRepository
import com.drarero.mh.ui.GitHubAuthStatus
import com.drarero.mh.ui.cancelGitHubLogin
import com.drarero.mh.ui.cloneGitHubRepository
import com.drarero.mh.ui.continueGitHubLogin
import com.drarero.mh.ui.disconnectGitHub
import com.drarero.mh.ui.generateNewGitHubCode
import com.drarero.mh.ui.refreshGitHubRepositories
import com.drarero.mh.ui.runGitHubCli
import com.drarero.mh.ui.startGitHubLogin
import com.drarero.mh.ui.workspaceDir
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GitHubTest {
    /**
     * Declared before model so its baseUrl exists when the view model is configured below.
     */
    private val server = ReleaseServer.start()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val model = activity.viewModel.apply {
        // Runtime downloads go to the local server instead of the default base URL.
        preferences.runtimeReleaseBaseUrl = server.baseUrl
        seedGitHubAccount(File(installer.rootDir, "rootfs"), "octocat", "hello-world" to "My first repository", "spoon-knife" to "A fork playground")
    }
    /**
     * A getter, so each read sees the latest state.
     */
    private val status get() = model.state.value.gitHubAuthStatus

    @After
    fun stop() = server.close()

    private fun signIn() {
        model.startGitHubLogin()
        // The first phase gets a 60-second wait, longer than the later ones.
        awaitCondition(60_000) { status == GitHubAuthStatus.AWAITING_USER }
        model.continueGitHubLogin()
        // Also waiting for repositories lets callers use the list right away.
        awaitCondition { status == GitHubAuthStatus.CONNECTED && model.state.value.gitHubRepositories.isNotEmpty() }
    }

    @Test
    fun signInShowsCodeAndEndsConnected() = runComposeUiTest {
        setContent { activity.content!!() }
        onNodeWithText("Connect GitHub").performClick()
        onNodeWithText("Sign in with GitHub").performClick()
        awaitCondition(60_000) { status == GitHubAuthStatus.AWAITING_USER }
        onNodeWithText(model.state.value.gitHubUserCode!!).assertExists()
        onNodeWithText("https://github.com/login/device").assertExists()
        onNodeWithText("Enter code on GitHub").performClick()
        awaitCondition { status == GitHubAuthStatus.CONNECTED }
        onNodeWithText("Signed in as octocat").assertExists()
    }

    @Test
    fun newCodeRestartsSignInAndCancelStopsIt() {
        model.startGitHubLogin()
        awaitCondition(60_000) { status == GitHubAuthStatus.AWAITING_USER }
        val first = model.state.value.gitHubUserCode
        // A new code restarts sign-in, so the status returns to AWAITING_USER with a different
        // code.
        model.generateNewGitHubCode()
        awaitCondition { status == GitHubAuthStatus.AWAITING_USER }
        assertNotEquals(first, model.state.value.gitHubUserCode)
        model.cancelGitHubLogin()
        // Cancelling shows at once, with no wait before the check.
        assertEquals(GitHubAuthStatus.DISCONNECTED to "GitHub sign-in was cancelled.", status to model.state.value.gitHubMessage)
    }

    @Test
    fun refreshListsTheAccountsRepositories() {
        signIn()
        model.refreshGitHubRepositories()
        // The message counts the listed repositories.
        awaitCondition { model.state.value.gitHubMessage == "2 repositories available" }
        assertEquals(
            setOf(GitHubRepository("octocat/hello-world", "My first repository"), GitHubRepository("octocat/spoon-knife", "A fork playground")),
            model.state.value.gitHubRepositories.toSet(),
        )
    }

    @Test
    fun cloneMakesAProjectWithTheRepositorysFiles() {
        signIn()
        model.cloneGitHubRepository(GitHubRepository("octocat/hello-world"))
        // The running flag is already set when the call returns, so it is checked without waiting.
        assertTrue(model.state.value.gitCloneRunning)
        awaitCondition { !model.state.value.gitCloneRunning }
        val project = model.state.value.activeProject!!
        assertEquals(listOf(project), model.state.value.projects)
        assertEquals("GitHub · octocat/hello-world", project.subtitle)
        // The clone sits under the project's folderPath inside the workspace.
        assertEquals("# hello-world\n\nMy first repository\n", File(model.workspaceDir(project), "${project.folderPath}/README.md").readText())
    }

    @Test
    fun disconnectSignsOut() {
        signIn()
        model.disconnectGitHub()
        awaitCondition { status == GitHubAuthStatus.DISCONNECTED }
        // The second part of runGitHubCli's result is checked for gh's message that no host is
        // signed in.
        assertTrue(model.runGitHubCli(listOf("auth", "status")).second.contains("not logged into any GitHub hosts"))
    }
}
