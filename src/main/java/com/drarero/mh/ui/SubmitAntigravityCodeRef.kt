package com.drarero.mh.ui

/**
 * Adapts MainViewModel to a one-string function whose argument goes to submitAntigravityCode.
 */
internal class SubmitAntigravityCodeRef(private val receiver: MainViewModel) : (String) -> Unit {
  override fun invoke(code: String) {
    receiver.submitAntigravityCode(code)
  }
}
