/*
 * Forwards each input string, unchanged, to the view model's terminal input handler through a
 * function object.
 */
package com.drarero.mh.ui

internal class SendTerminalInputRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.sendTerminalInput(input)
    }
}
