/*
 * Builds a provider profile from the setup form's state and passes it, with the API key and the
 * given discovered models, to the supplied validation call; the states are read each time it is
 * invoked.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.ConnectionValidation
import com.drarero.mh.network.DiscoveredModel

private class ProviderSetupValidateLambda(
    private val onValidate: suspend (ProviderProfile, String, List<DiscoveredModel>) -> ConnectionValidation,
    private val selected: MutableState<ProviderKind>,
    private val baseUrl: MutableState<String>,
    private val model: MutableState<String>,
    private val dshApi: MutableState<String>,
    private val apiKey: MutableState<String>,
) : suspend (List<DiscoveredModel>) -> ConnectionValidation{
    override suspend fun invoke(discovered: List<DiscoveredModel>): ConnectionValidation {
        // As in discovery, kinds with a fixed base URL use their default base URL; base URL and
        // model are trimmed, while dshApi and the key are not.
        return onValidate(
            ProviderProfile(
                kind = selected.value,
                baseUrl = if (selected.value.fixedBaseUrl) selected.value.defaultBaseUrl else baseUrl.value.trim(),
                model = model.value.trim(),
                dshApi = dshApi.value,
            ),
            apiKey.value,
            discovered,
        )
    }
}
