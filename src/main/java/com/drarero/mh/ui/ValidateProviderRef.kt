/*
 * Turns provider validation into a suspending function value: the profile, API key and discovered
 * models go to the view model, and its result is returned unchanged.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.ConnectionValidation
import com.drarero.mh.network.DiscoveredModel

internal class ValidateProviderRef(
    private val receiver: MainViewModel,
) : suspend (ProviderProfile, String, List<DiscoveredModel>) -> ConnectionValidation{
    override suspend fun invoke(profile: ProviderProfile, apiKey: String, models: List<DiscoveredModel>): ConnectionValidation {
        return receiver.validateProvider(profile, apiKey, models)
    }
}
