package com.drarero.mh.ui

/**
 * Implements a suspend function type, so callers must invoke it from a coroutine; discovery runs
 * in the view model.
 */
private class DiscoverModelsRef(private val receiver: MainViewModel) : suspend (com.drarero.mh.model.ProviderProfile, String) -> com.drarero.mh.network.ModelDiscoveryResult {
  override suspend fun invoke(profile: com.drarero.mh.model.ProviderProfile, apiKey: String): com.drarero.mh.network.ModelDiscoveryResult = receiver.discoverModels(profile, apiKey)
}
