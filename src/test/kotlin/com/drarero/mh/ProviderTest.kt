package com.drarero.mh

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.ui.getSavedApiKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun ComposeUiTest.show(text: String, substring: Boolean = false) {
        waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() || scrollTo(text, substring) }
    }

    private fun ComposeUiTest.scrollTo(text: String, substring: Boolean) =
        runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess

    private fun ComposeUiTest.click(text: String) = show(text).also { onNode(hasText(text) and hasClickAction()).performClick() }

    private fun ComposeUiTest.type(label: String, text: String) =
        show(label).also { onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text) }

    @Test
    fun customProviderListsModelsAndValidatesKeys() = ProviderServer(listOf("good-key")).use { server ->
        runComposeUiTest {
            setContent { activity.content!!() }
            onNode(hasText("Agent") and hasClickAction()).performClick()
            click("Custom endpoint")
            type("Base URL", server.baseUrl)
            type("API key", "good-key")
            click("Find models")
            click("stand-in-large")
            show("Model: stand-in-large")
            click("Save")
            show("Connection verified", substring = true)
            click("Ping API")
            show("The API answered in", substring = true)
            type("API key", "bad-key")
            type("Key name (optional)", "spare")
            click("Add key")
            click("spare")
            click("Save")
            show("Rejected · The provider rejected this API key", substring = true)
        }
    }

    @Test
    fun claudeTokenIsSavedWithoutCheck() = runComposeUiTest {
        setContent { activity.content!!() }
        onNode(hasText("Agent") and hasClickAction()).performClick()
        type("Claude token", "sk-ant-oat-token")
        click("Save")
        show("Claude token saved")
        assertEquals("sk-ant-oat-token", activity.viewModel.getSavedApiKey(ProviderKind.CLAUDE))
    }
}
