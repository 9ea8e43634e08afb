/*
 * Picks light or dark Material colors from the chosen AppThemeMode, with SYSTEM following the
 * device setting, and wraps the content in that theme.
 */
package com.drarero.mh.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

enum class AppThemeMode { SYSTEM, LIGHT, DARK }

@Composable
fun PocketDevTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) {
            // Dark mode overrides background and surface with one fixed color, while light mode
            // keeps the library defaults for both.
            darkColorScheme(primary = pocketOrange, secondary = pocketGreen, background = Color(0xFF0D1117), surface = Color(0xFF0D1117))
        } else {
            lightColorScheme(primary = pocketOrange, secondary = pocketGreen)
        },
        content = content,
    )
}
