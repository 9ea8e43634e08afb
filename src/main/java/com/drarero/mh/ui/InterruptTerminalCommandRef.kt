/*
 * Wraps the view model's terminal interrupt call as a no-argument function object.
 */
package com.drarero.mh.ui

internal class InterruptTerminalCommandRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.interruptTerminalCommand()
    }
}
