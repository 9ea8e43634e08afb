package com.drarero.mh.ui

/**
 * No-argument callback bound to the view model's API ping.
 */
private class PingApiRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.pingApi()
  }
}
