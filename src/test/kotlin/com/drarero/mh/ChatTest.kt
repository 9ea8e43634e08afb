/*
 * Runs chat turns end to end through MainActivity's view model, with a local release server for
 * agent installs and a ProviderServer that accepts only good-key. setUp installs and selects an
 * agent, saves a custom provider at that server, adds the given keys in order and creates a
 * project, returning its workspace folder. One test checks that a refused key moves on to the next
 * saved key. The other approves a file block from the answer, runs a shell block in the terminal
 * and then undoes the file change.
 */
package com.drarero.mh

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.ui.addApiKey
import com.drarero.mh.ui.createProject
import com.drarero.mh.ui.getSavedApiKey
import com.drarero.mh.ui.newChat
import com.drarero.mh.ui.workspaceDir
import com.drarero.mh.ui.saveProvider
import com.drarero.mh.ui.selectAgent
import com.drarero.mh.ui.selectChat
import com.drarero.mh.ui.sendPrompt
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val model = activity.viewModel
    private val releases = ReleaseServer.start()
    /**
     * Only good-key is accepted, so any other saved key is refused here.
     */
    private val provider = ProviderServer(listOf("good-key"))

    @After
    fun stop() {
        releases.close()
        provider.close()
    }

    /** The agent installed and chosen, a custom provider on the stand-in server with these keys, a project open. */
    private fun setUp(agent: AgentKind, vararg keys: String): File {
        releases.installAgents(model, agent)
        model.selectAgent(agent)
        // The profile is saved with an empty key; the keys are added next in the order given.
        model.saveProvider(ProviderProfile(ProviderKind.CUSTOM, provider.baseUrl, "stand-in-small"), "")
        keys.forEach { model.addApiKey(ProviderKind.CUSTOM, it, null) }
        model.createProject("Notes")
        return model.workspaceDir(model.state.value.activeProject!!)
    }

    @Test
    fun refusedKeySwitchesToTheNextAndTheAnswerAppears() {
        // bad-key is saved first, so the first attempt is refused and the run must switch to Key
        // 2.
        setUp(AgentKind.DSH, "bad-key", "good-key")
        model.sendPrompt("Hello there")
        // The longer wait leaves room for the refused attempt and the retry.
        awaitCondition(60_000) { !model.state.value.chatRunning }
        val state = model.state.value
        assertEquals("The provider refused the key; switched to the next saved key: Key 2", state.message)
        assertEquals("You said: Hello there", state.chats.single().messages.last().text.trim())
        // After the switch, the working key is the one returned as saved.
        assertEquals("good-key", model.getSavedApiKey(ProviderKind.CUSTOM))
        model.newChat()
        // The new chat is listed before the older one, which took its title from its first prompt.
        assertEquals(listOf("New chat", "Hello there"), model.state.value.chats.map { it.title })
        model.selectChat(state.chats.single().id)
        assertEquals(state.chats.single().id, model.state.value.activeChatId)
    }

    @Test
    fun approvedFileIsListedUnderChangesAndUndone() = runComposeUiTest {
        val notes = File(setUp(AgentKind.CLAUDE, "good-key"), "notes.txt")
        setContent { activity.content!!() }
        onNode(hasText("Chat") and hasClickAction()).performClick()
        // The prompt holds a file block and a bash block; Allow once below approves writing
        // notes.txt.
        onNode(hasSetTextAction()).performTextInput("Please add\n```file:notes.txt\nhello notes\n```\n```bash\necho hi\n```")
        click("Send")
        click("Allow once")
        awaitCondition(30_000) { !model.state.value.chatRunning }
        assertEquals("hello notes\n", notes.readText())
        onAllNodesWithContentDescription("Run in terminal").onLast().performClick()
        // Waits until the terminal shows the echo command with 'hi' as its trimmed output.
        awaitCondition(30_000) { model.state.value.localTerminalLines.any { it.command == "echo hi" && it.output.trim() == "hi" } }
        onNode(hasText("Changes") and hasClickAction()).performClick()
        show("notes.txt")
        // The new file counts as one line added and none removed.
        assertEquals(1 to 0, model.state.value.changes.single().let { it.added to it.removed })
        click("Undo")
        awaitCondition { model.state.value.changes.isEmpty() }
        // Undoing a file that did not exist before deletes it rather than leaving it empty.
        assertFalse(notes.exists())
    }
}
