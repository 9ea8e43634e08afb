/*
 * Adapts MainViewModel to a function passing provider and key id to removeApiKey, returning its
 * list unchanged.
 */
package com.drarero.mh.ui

internal class RemoveApiKeyRef(private val receiver: MainViewModel) : (com.drarero.mh.model.ProviderKind, String) -> List<com.drarero.mh.data.ApiKeyInfo> {
  override fun invoke(provider: com.drarero.mh.model.ProviderKind, keyId: String): List<com.drarero.mh.data.ApiKeyInfo> = receiver.removeApiKey(provider, keyId)
}
