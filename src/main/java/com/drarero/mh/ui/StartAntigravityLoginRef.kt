package com.drarero.mh.ui

/**
 * Exposes MainViewModel.startAntigravityLogin as a no-argument function value returning Unit.
 */
internal class StartAntigravityLoginRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.startAntigravityLogin()
  }
}
