/*
 * Exposes MainViewModel.createQuickProject as a no-argument function value returning Unit.
 */
package com.drarero.mh.ui

internal class CreateQuickProjectRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.createQuickProject()
  }
}
