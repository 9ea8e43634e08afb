/*
 * Turns model discovery into a suspending function value: the profile and API key go straight to
 * the view model, and its result comes back as is.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.ModelDiscoveryResult

internal class DiscoverModelsRef(
    private val receiver: MainViewModel,
) : suspend (ProviderProfile, String) -> ModelDiscoveryResult{
    override suspend fun invoke(profile: ProviderProfile, apiKey: String): ModelDiscoveryResult {
        return receiver.discoverModels(profile, apiKey)
    }
}
