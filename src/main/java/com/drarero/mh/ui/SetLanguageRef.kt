package com.drarero.mh.ui

/**
 * Adapts MainViewModel to a one-string function whose argument goes to setLanguage.
 */
internal class SetLanguageRef(private val receiver: MainViewModel) : (String) -> Unit {
  override fun invoke(language: String) {
    receiver.setLanguage(language)
  }
}
