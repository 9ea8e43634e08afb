package com.drarero.mh.ui

/**
 * Adapts MainViewModel to a one-string function whose argument goes to setAntigravityModel.
 */
internal class SetAntigravityModelRef(private val receiver: MainViewModel) : (String) -> Unit {
  override fun invoke(model: String) {
    receiver.setAntigravityModel(model)
  }
}
