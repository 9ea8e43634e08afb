/*
 * Adapts MainViewModel to a one-argument function that returns getSavedApiKeys for the given
 * provider unchanged.
 */
package com.drarero.mh.ui

internal class GetSavedApiKeysRef(private val receiver: MainViewModel) : (com.drarero.mh.model.ProviderKind) -> List<com.drarero.mh.data.ApiKeyInfo> {
  override fun invoke(provider: com.drarero.mh.model.ProviderKind): List<com.drarero.mh.data.ApiKeyInfo> = receiver.getSavedApiKeys(provider)
}
