package com.drarero.mh.ui

/**
 * Single-key lookup wrapper; the nullable result is passed through unchanged from the view model.
 */
private class GetSavedApiKeyRef(private val receiver: MainViewModel) : (com.drarero.mh.model.ProviderKind) -> String? {
  override fun invoke(provider: com.drarero.mh.model.ProviderKind): String? = receiver.getSavedApiKey(provider)
}
