package com.drarero.mh.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.ConnectionValidation
import com.drarero.mh.network.DiscoveredModel
import com.drarero.mh.network.ModelDiscoveryResult

internal fun MainViewModel.getSavedApiKey(kind: ProviderKind): String = TODO("[providers-chat]")
internal fun MainViewModel.getSavedApiKeys(kind: ProviderKind): List<ApiKeyInfo> = TODO("[providers-chat]")
internal fun MainViewModel.addApiKey(kind: ProviderKind, rawKey: String, label: String?): List<ApiKeyInfo> = TODO("[providers-chat]")
internal fun MainViewModel.activateApiKey(kind: ProviderKind, keyId: String): List<ApiKeyInfo> = TODO("[providers-chat]")
internal fun MainViewModel.removeApiKey(kind: ProviderKind, keyId: String): List<ApiKeyInfo> = TODO("[providers-chat]")
internal suspend fun MainViewModel.discoverModels(profile: ProviderProfile, apiKey: String): ModelDiscoveryResult = TODO("[providers-chat]")
internal suspend fun MainViewModel.validateProvider(profile: ProviderProfile, apiKey: String, models: List<DiscoveredModel>): ConnectionValidation = TODO("[providers-chat]")
internal fun MainViewModel.pingApi(): Unit = TODO("[providers-chat]")

/** The discover button of the provider setup: lists the provider's models with the key being entered or saved. */
internal fun discoverModels(
    context: Context,
    scope: CoroutineScope,
    apiKey: MutableState<String>,
    newApiKey: MutableState<String>,
    selectedKind: MutableState<ProviderKind>,
    status: MutableState<String?>,
    statusOk: MutableState<Boolean>,
    statusProviderMessage: MutableState<String?>,
    newKeyVisible: MutableState<Boolean>,
    showModels: MutableState<Boolean>,
    onDiscoverModels: suspend (ProviderProfile, String) -> ModelDiscoveryResult,
    onAddApiKey: (ProviderKind, String, String?) -> List<ApiKeyInfo>,
    getSavedApiKey: (ProviderKind) -> String,
    isDiscovering: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    model: MutableState<String>,
    dshApi: MutableState<String>,
    openRouterProviderOrder: MutableState<String>,
    openRouterAllowFallbacks: MutableState<Boolean>,
    models: MutableState<List<DiscoveredModel>>,
    newKeyName: MutableState<String>,
    savedKeys: MutableState<List<ApiKeyInfo>>,
): Unit = TODO("[providers-chat]")
