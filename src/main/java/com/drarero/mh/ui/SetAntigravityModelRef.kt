package com.drarero.mh.ui

/**
 * Forwards the chosen model name unchanged to the view model.
 */
private class SetAntigravityModelRef(private val receiver: MainViewModel) : (String) -> Unit {
  override fun invoke(model: String) {
    receiver.setAntigravityModel(model)
  }
}
