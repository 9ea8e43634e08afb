/*
 * Adapts MainViewModel to a two-argument function type, passing provider and key id to
 * activateApiKey and returning its list unchanged.
 */
package com.drarero.mh.ui

internal class ActivateApiKeyRef(private val receiver: MainViewModel) : (com.drarero.mh.model.ProviderKind, String) -> List<com.drarero.mh.data.ApiKeyInfo> {
  override fun invoke(provider: com.drarero.mh.model.ProviderKind, keyId: String): List<com.drarero.mh.data.ApiKeyInfo> = receiver.activateApiKey(provider, keyId)
}
