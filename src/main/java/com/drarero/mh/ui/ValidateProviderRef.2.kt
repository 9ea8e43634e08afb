package com.drarero.mh.ui

/**
 * Suspend callback: models from discovery are passed along with profile and key, so it must be
 * called from a coroutine.
 */
private class ValidateProviderRef(private val receiver: MainViewModel) : suspend (com.drarero.mh.model.ProviderProfile, String, List<com.drarero.mh.network.DiscoveredModel>) -> com.drarero.mh.network.ConnectionValidation {
  override suspend fun invoke(
    profile: com.drarero.mh.model.ProviderProfile,
    apiKey: String,
    models: List<com.drarero.mh.network.DiscoveredModel>,
  ): com.drarero.mh.network.ConnectionValidation = receiver.validateProvider(profile, apiKey, models)
}
