package com.drarero.mh.ui

/**
 * Function-typed wrapper for adding a key; argument order is provider, label, then key, and the
 * updated list comes back.
 */
private class AddApiKeyRef(private val receiver: MainViewModel) : (com.drarero.mh.model.ProviderKind, String, String) -> List<com.drarero.mh.data.ApiKeyInfo> {
  override fun invoke(provider: com.drarero.mh.model.ProviderKind, label: String, apiKey: String): List<com.drarero.mh.data.ApiKeyInfo> = receiver.addApiKey(provider, label, apiKey)
}
