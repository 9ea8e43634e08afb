package com.drarero.mh.ui

/**
 * Adapts MainViewModel to a one-string function whose argument goes to setAntigravityEffort.
 */
internal class SetAntigravityEffortRef(private val receiver: MainViewModel) : (String) -> Unit {
  override fun invoke(effort: String) {
    receiver.setAntigravityEffort(effort)
  }
}
