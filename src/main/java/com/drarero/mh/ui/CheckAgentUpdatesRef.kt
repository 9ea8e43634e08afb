package com.drarero.mh.ui

/**
 * No-argument callback that forwards to the view model's agent update check.
 */
private class CheckAgentUpdatesRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.checkAgentUpdates()
  }
}
