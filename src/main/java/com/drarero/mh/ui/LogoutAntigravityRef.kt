/*
 * Exposes MainViewModel.logoutAntigravity as a no-argument function value returning Unit.
 */
package com.drarero.mh.ui

internal class LogoutAntigravityRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.logoutAntigravity()
  }
}
