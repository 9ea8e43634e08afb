/*
 * Wraps one model-discovery request as a function object that takes no arguments, so it can be
 * passed wherever a () -> Unit callback is expected. It holds the Android context, a coroutine
 * scope, the key, provider, model and status states, and the discovery and key-saving callbacks.
 * Each call passes all of them on to discoverModels.
 */
package com.drarero.mh.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.DiscoveredModel
import com.drarero.mh.network.ModelDiscoveryResult
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState is held by reference, not copied, so anything read or written through it is
 * the same state the creator of this action holds.
 */
internal class DiscoverModelsAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val apiKey: MutableState<String>,
    private val newApiKey: MutableState<String>,
    private val selectedKind: MutableState<ProviderKind>,
    private val status: MutableState<String?>,
    private val statusOk: MutableState<Boolean>,
    private val statusProviderMessage: MutableState<String?>,
    private val newKeyVisible: MutableState<Boolean>,
    private val showModels: MutableState<Boolean>,
    private val onDiscoverModels: suspend (ProviderProfile, String) -> ModelDiscoveryResult,
    private val onAddApiKey: (ProviderKind, String, String?) -> List<ApiKeyInfo>,
    private val getSavedApiKey: (ProviderKind) -> String,
    private val isDiscovering: MutableState<Boolean>,
    private val baseUrl: MutableState<String>,
    private val model: MutableState<String>,
    private val dshApi: MutableState<String>,
    private val openRouterProviderOrder: MutableState<String>,
    private val openRouterAllowFallbacks: MutableState<Boolean>,
    private val models: MutableState<List<DiscoveredModel>>,
    private val newKeyName: MutableState<String>,
    private val savedKeys: MutableState<List<ApiKeyInfo>>,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders themselves rather than their current values, in the same order
        // as the constructor parameters, so discoverModels can read and update them.
        discoverModels(context, scope, apiKey, newApiKey, selectedKind,
            status, statusOk, statusProviderMessage, newKeyVisible, showModels,
            onDiscoverModels, onAddApiKey, getSavedApiKey, isDiscovering,
            baseUrl, model, dshApi, openRouterProviderOrder,
            openRouterAllowFallbacks, models, newKeyName, savedKeys)
    }
}
