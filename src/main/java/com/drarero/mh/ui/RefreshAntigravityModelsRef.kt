/*
 * Exposes MainViewModel.refreshAntigravityModels as a no-argument function value returning Unit.
 */
package com.drarero.mh.ui

internal class RefreshAntigravityModelsRef(private val receiver: MainViewModel) : () -> Unit {
  override fun invoke() {
    receiver.refreshAntigravityModels()
  }
}
