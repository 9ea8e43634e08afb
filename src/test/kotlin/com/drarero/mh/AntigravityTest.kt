/*
 * Drives the Antigravity agent end to end through MainActivity's view model against a local
 * release server. It covers installing the agent, Google sign-in with a pasted authorization code,
 * sign-out, model and effort choices, and a chat turn that runs tool steps. Each test instance
 * builds a fresh activity and server, and the server is closed after the test. Progress is seen
 * only through model.state, so asynchronous steps are followed by awaitCondition polls on the auth
 * status, model list or chatRunning flag before asserting. Some tests click through the Compose
 * UI, others call the view model functions directly.
 */
package com.drarero.mh

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.ChatMessage
import com.drarero.mh.runtime.AntigravityAuthStatus
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.createProject
import java.io.File
import com.drarero.mh.ui.refreshAntigravityModels
import com.drarero.mh.ui.selectAgent
import com.drarero.mh.ui.sendPrompt
import com.drarero.mh.ui.workspaceDir
import com.drarero.mh.ui.setAntigravityEffort
import com.drarero.mh.ui.setAntigravityModel
import com.drarero.mh.ui.startAntigravityLogin
import com.drarero.mh.ui.submitAntigravityCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AntigravityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val model = activity.viewModel
    /**
     * Started per test instance and closed in stop, so tests never share a server.
     */
    private val server = ReleaseServer.start()

    @After
    fun stop() = server.close()

    private fun auth() = model.state.value.antigravityAuth

    /**
     * Polls until the sign-in status reaches the given value; sign-in runs asynchronously, so
     * asserting right after a call would race.
     */
    private fun awaitAuth(status: AntigravityAuthStatus) = awaitCondition { auth().status == status }

    @Test
    fun googleSignInWithPastedCodeThenLogOut() = runComposeUiTest {
        // The agent must be installed before Settings can start Google sign-in; signInErrors shows
        // the error when it is not.
        server.installAgents(model, AgentKind.ANTIGRAVITY)
        setContent { activity.content!!() }
        onNode(hasText("Settings") and hasClickAction()).performClick()
        onNodeWithText("Sign in with Google").performScrollTo().performClick()
        awaitAuth(AntigravityAuthStatus.AWAITING_CODE)
        val url = auth().authorizationUrl!!
        // The URL doubles as the failure message so a failing run shows what was offered; it must
        // be a Google accounts URL carrying client_id, code_challenge and state.
        assertTrue(url, url.startsWith("https://accounts.google.com/") && listOf("client_id=", "code_challenge=", "state=").all { it in url })
        onNodeWithText(url).assertExists()
        onNodeWithText("Authorization code").performScrollTo().performTextInput("4/0AeanS0bQ-pasted_code_123")
        onNodeWithText("Complete sign-in").performScrollTo().performClick()
        awaitAuth(AntigravityAuthStatus.SIGNED_IN)
        onNodeWithText("Google account connected.").assertExists()
        onNodeWithText("Log out of Antigravity").performScrollTo().performClick()
        // Waits on the message, then checks that the status is SIGNED_OUT once the message has
        // appeared.
        awaitCondition { auth().message == "Signed out of Antigravity." }
        assertEquals(AntigravityAuthStatus.SIGNED_OUT, auth().status)
        onNodeWithText("Sign in with Google").assertExists()
    }

    @Test
    fun signInErrors() {
        // Starting sign-in before installing the agent ends in ERROR with an install hint.
        model.startAntigravityLogin()
        awaitAuth(AntigravityAuthStatus.ERROR)
        assertEquals("Install Antigravity first.", auth().message)
        model.submitAntigravityCode("4/0AeanS0bQ-pasted_code_123")
        // A code submitted with no sign-in waiting is rejected at once: the message is checked
        // with no await.
        assertEquals("The sign-in session has ended. Start the sign-in again.", auth().message)
        server.installAgents(model, AgentKind.ANTIGRAVITY)
        model.startAntigravityLogin()
        awaitAuth(AntigravityAuthStatus.AWAITING_CODE)
        // After a code in the wrong form the status moves to ERROR, and the message carries the
        // underlying error text after 'Sign-in failed: '.
        model.submitAntigravityCode("not-a-code")
        awaitAuth(AntigravityAuthStatus.ERROR)
        assertEquals("Sign-in failed: Error: invalid_grant (malformed authorization code)", auth().message)
    }

    @Test
    fun modelsComeFromTheCliAndChoicesAreKept() = runComposeUiTest {
        server.installAgents(model, AgentKind.ANTIGRAVITY)
        model.refreshAntigravityModels()
        awaitCondition { model.state.value.antigravityModels.isNotEmpty() }
        // The model list comes from the installed CLI, in this order.
        assertEquals(listOf("agy-pro", "agy-flash", "agy-flash-lite"), model.state.value.antigravityModels)
        setContent { activity.content!!() }
        onNode(hasText("Settings") and hasClickAction()).performClick()
        onNodeWithText("Choose a model").performScrollTo().performClick()
        onNodeWithText("Reasoning effort").performScrollTo()
        onNodeWithText("agy-flash").performClick()
        onNodeWithText("High").performScrollTo().performClick()
        // The fresh view model below still reads high after this call, so 'max' does not replace
        // the saved effort.
        model.setAntigravityEffort("max")
        // A second MainViewModel on the same application reads the stored choices, showing they
        // outlive this view model.
        val reopened = MainViewModel(activity.application as Application).state.value
        assertEquals("agy-flash" to "high", reopened.antigravityModel to reopened.antigravityEffort)
        model.setAntigravityModel("agy-pro")
        assertEquals("agy-pro", MainViewModel(activity.application as Application).state.value.antigravityModel)
    }

    @Test
    fun chatPromptRunsAgyWithToolStepsAndContinuesTheConversation() {
        server.installAgents(model, AgentKind.ANTIGRAVITY)
        model.selectAgent(AgentKind.ANTIGRAVITY)
        model.startAntigravityLogin()
        awaitAuth(AntigravityAuthStatus.AWAITING_CODE)
        model.submitAntigravityCode("4/0AeanS0bQ-pasted_code_123")
        awaitAuth(AntigravityAuthStatus.SIGNED_IN)
        model.createProject("Notes")
        // Written straight into the project workspace so the agent's tool steps have a file to
        // count and read.
        File(model.workspaceDir(model.state.value.activeProject!!), "notes.txt").writeText("first note\nsecond\n")
        // Sends one prompt, waits for the run to end and returns the last two messages of the
        // single chat: the tool-steps message and the answer.
        fun ask(prompt: String): List<ChatMessage> {
            model.sendPrompt(prompt)
            awaitCondition { !model.state.value.chatRunning }
            return model.state.value.chats.single().messages.takeLast(2)
        }
        val (steps, answer) = ask("Run `wc -l notes.txt` and read notes.txt")
        // Each tool yields a start item with its input and then a completion item with its output,
        // in order.
        assertEquals(listOf("Run command: wc -l notes.txt", "Run command: 2 notes.txt\n(exit code 0)", "View file: notes.txt", "View file: first note\nsecond"), steps.workItems)
        assertTrue(answer.text, answer.text.startsWith("You asked: “Run `wc -l notes.txt` and read notes.txt”.") && "“first note”" in answer.text)
        // The second turn in the same chat must quote the first prompt, showing the conversation
        // carries over.
        assertTrue(ask("And now?").last().text.contains("Earlier in this conversation you asked: “Run `wc -l"))
    }
}
