/*
 * Builds a provider profile from the setup form's state and passes it, with the API key, to the
 * supplied discovery call; the states are read each time it is invoked.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.ModelDiscoveryResult

private class ProviderSetupDiscoverLambda(
    private val onDiscover: suspend (ProviderProfile, String) -> ModelDiscoveryResult,
    private val selected: MutableState<ProviderKind>,
    private val baseUrl: MutableState<String>,
    private val model: MutableState<String>,
    private val dshApi: MutableState<String>,
    private val apiKey: MutableState<String>,
) : suspend () -> ModelDiscoveryResult{
    override suspend fun invoke(): ModelDiscoveryResult {
        // Kinds with a fixed base URL use their default base URL; for the others the field is
        // trimmed, and only the base URL and model are trimmed.
        return onDiscover(
            ProviderProfile(
                kind = selected.value,
                baseUrl = if (selected.value.fixedBaseUrl) selected.value.defaultBaseUrl else baseUrl.value.trim(),
                model = model.value.trim(),
                dshApi = dshApi.value,
            ),
            apiKey.value,
        )
    }
}
