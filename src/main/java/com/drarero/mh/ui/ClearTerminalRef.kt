/*
 * Exposes MainViewModel.clearTerminal as a no-argument function value that returns nothing.
 */
package com.drarero.mh.ui

internal class ClearTerminalRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.clearTerminal()
  }
}
