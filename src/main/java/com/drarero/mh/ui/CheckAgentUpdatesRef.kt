/*
 * Exposes MainViewModel.checkAgentUpdates as a no-argument function value that returns nothing.
 */
package com.drarero.mh.ui

internal class CheckAgentUpdatesRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.checkAgentUpdates()
  }
}
