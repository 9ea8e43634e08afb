package com.drarero.mh.ui

/**
 * Callback object forwarding theme toggles to the view model it captures.
 */
private class ToggleThemeRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleTheme()
    }
}
