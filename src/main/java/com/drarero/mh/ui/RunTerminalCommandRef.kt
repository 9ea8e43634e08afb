/*
 * Adapts the view model's command runner into a function that takes the command string and passes
 * it on unchanged.
 */
package com.drarero.mh.ui

internal class RunTerminalCommandRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(command: String) {
        viewModel.runTerminalCommand(command)
    }
}
