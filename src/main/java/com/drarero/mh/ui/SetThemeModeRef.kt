package com.drarero.mh.ui

import com.drarero.mh.ui.theme.AppThemeMode

/**
 * Adapts MainViewModel to a function that passes an AppThemeMode straight to setThemeMode.
 */
internal class SetThemeModeRef(private val receiver: MainViewModel) : (AppThemeMode) -> Unit {
  override fun invoke(mode: AppThemeMode) {
    receiver.setThemeMode(mode)
  }
}
