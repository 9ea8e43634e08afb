package com.drarero.mh.ui

/**
 * Callback object wrapping the view model's terminal clear, holding only the view model.
 */
private class ClearTerminalRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearTerminal()
    }
}
