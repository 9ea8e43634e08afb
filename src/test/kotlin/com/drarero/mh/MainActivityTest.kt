/*
 * Smoke-tests the main screen: the app opens on the Projects tab with an empty list, and the theme
 * and language picked in Settings apply at once and are read back by a fresh view model.
 */
package com.drarero.mh

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.theme.AppThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startShowsProjectsTab() = runComposeUiTest {
        setContent { activity.content!!() }
        onNode(hasText("Projects") and hasClickAction()).assertExists()
        onNodeWithText("No projects yet").assertExists()
    }

    @Test
    fun settingsAreKeptAndApplied() = runComposeUiTest {
        setContent { activity.content!!() }
        onNode(hasText("Settings") and hasClickAction()).performClick()
        onNodeWithText("Dark").performClick()
        assertEquals(AppThemeMode.DARK, activity.viewModel.state.value.themeMode)
        onNodeWithContentDescription("Toggle theme").performClick()
        // The toggle flips the theme from DARK to LIGHT.
        assertEquals(AppThemeMode.LIGHT, activity.viewModel.state.value.themeMode)
        onNodeWithText("English").performClick()
        val app = activity.application
        // Choosing English changes the application's configured locale, not only the stored
        // setting.
        assertEquals("en", app.resources.configuration.locales[0].toLanguageTag())
        // A new MainViewModel on the same application reads the stored values, showing both
        // choices persist.
        val reopened = MainViewModel(app as Application).state.value
        assertEquals(AppThemeMode.LIGHT, reopened.themeMode)
        assertEquals("en", reopened.language)
    }
}
