package com.drarero.mh.ui

/**
 * Function object that forwards to the view model's theme toggle.
 */
private class ToggleThemeRef(
    private val receiver: MainViewModel,
) : Function0<Unit>{
    override fun invoke() {
        receiver.toggleTheme()
    }
}
