package com.drarero.mh

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.ui.getSavedApiKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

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
            click("DeepSeek")
            click("Find models")
            show("Enter an API key to find models.")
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
