/*
 * Provider setup actions. These wrap the apiKeys store, run providerClient calls on IO, and keep
 * the active provider profile as a JSON string under "provider" in preferences. savedProvider and
 * saveProvider share that JSON layout, and pingApi reads it back to test the active key. The
 * Compose helpers take the setup screen's MutableState fields. providerProfile builds a profile
 * from them, and discoverModels picks a key, runs discovery through a callback, writes status
 * fields, and keeps a newly typed key once it works.
 */
package com.drarero.mh.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.ConnectionValidation
import com.drarero.mh.network.DiscoveredModel
import com.drarero.mh.network.ModelDiscoveryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Thin wrappers over the apiKeys store for the given provider kind.
 */
internal fun MainViewModel.getSavedApiKey(kind: ProviderKind): String = apiKeys.activeKey(kind)
internal fun MainViewModel.getSavedApiKeys(kind: ProviderKind): List<ApiKeyInfo> = apiKeys.list(kind)

/** A blank label becomes "Key N". */
internal fun MainViewModel.addApiKey(kind: ProviderKind, rawKey: String, label: String?): List<ApiKeyInfo> =
    apiKeys.add(kind, rawKey, label?.trim()?.ifBlank { null } ?: str(R.string.st_key_default_name, apiKeys.list(kind).size + 1))

/**
 * Each returns the store's updated key list for the screen to show.
 */
internal fun MainViewModel.activateApiKey(kind: ProviderKind, keyId: String): List<ApiKeyInfo> = apiKeys.activate(kind, keyId)
internal fun MainViewModel.removeApiKey(kind: ProviderKind, keyId: String): List<ApiKeyInfo> = apiKeys.remove(kind, keyId)

/**
 * Network calls are moved to Dispatchers.IO.
 */
internal suspend fun MainViewModel.discoverModels(profile: ProviderProfile, apiKey: String): ModelDiscoveryResult =
    withContext(Dispatchers.IO) { providerClient.discoverModels(profile, apiKey) }

internal suspend fun MainViewModel.validateProvider(profile: ProviderProfile, apiKey: String, models: List<DiscoveredModel>): ConnectionValidation =
    withContext(Dispatchers.IO) { providerClient.validate(profile, apiKey, models) }

/** The provider the agents use, as last saved by the provider setup. */
internal fun MainViewModel.savedProvider(): ProviderProfile? = preferences.prefs.getString("provider", null)?.let {
    // A missing field or unknown kind name throws here, from JSONObject or valueOf; this function
    // does not catch it.
    val json = JSONObject(it)
    ProviderProfile(
        ProviderKind.valueOf(json.getString("kind")), json.getString("baseUrl"), json.getString("model"), true,
        json.getString("dshApi"), json.getString("order"), json.getBoolean("fallbacks"),
    )
}

/** Keeps the profile as the active provider; a given key is saved and made active. */
internal fun MainViewModel.saveProvider(profile: ProviderProfile, apiKey: String) {
    // A given key is named "Key N", where N is the saved count plus one: with two keys saved it
    // becomes "Key 3". A blank key leaves the keys untouched.
    if (apiKey.isNotBlank()) apiKeys.add(profile.kind, apiKey, str(R.string.st_key_default_name, apiKeys.list(profile.kind).size + 1), activate = true)
    // The field names match those savedProvider reads; "order" and "fallbacks" hold the OpenRouter
    // settings.
    val json = JSONObject().put("kind", profile.kind.name).put("baseUrl", profile.baseUrl).put("model", profile.model)
        .put("dshApi", profile.dshApi).put("order", profile.openRouterProviderOrder).put("fallbacks", profile.openRouterAllowFallbacks)
    // apply writes in the background.
    preferences.prefs.edit().putString("provider", json.toString()).apply()
}

/** Sends a one-token prompt to the saved provider with its active key and reports the round trip. */
internal fun MainViewModel.pingApi() {
    // Without a saved provider, only a message is set and nothing is sent.
    val profile = savedProvider() ?: return _state.update { it.copy(message = str(R.string.st_choose_provider)) }
    _state.update { it.copy(message = str(R.string.vm_ping_sending)) }
    viewModelScope.launch {
        // The round trip is measured in milliseconds around the IO call.
        val started = System.currentTimeMillis()
        val message = when (val result = withContext(Dispatchers.IO) { providerClient.ping(profile, getSavedApiKey(profile.kind)) }) {
            is ConnectionValidation.Success -> str(R.string.vm_ping_success, System.currentTimeMillis() - started)
            is ConnectionValidation.Failure -> listOfNotNull(result.message, result.providerMessage).joinToString("\n")
        }
        _state.update { it.copy(message = message) }
    }
}

/**
 * The profile the provider setup describes. Providers with a fixed base URL ignore whatever the user typed. The URL and
 * model are trimmed, but dshApi and the OpenRouter fields pass through unchanged.
 */
internal fun providerProfile(
    kind: ProviderKind,
    baseUrl: MutableState<String>,
    model: MutableState<String>,
    dshApi: MutableState<String>,
    openRouterProviderOrder: MutableState<String>,
    openRouterAllowFallbacks: MutableState<Boolean>,
) = ProviderProfile(
    kind = kind,
    baseUrl = if (kind.fixedBaseUrl) kind.defaultBaseUrl else baseUrl.value.trim(),
    model = model.value.trim(),
    dshApi = dshApi.value,
    openRouterProviderOrder = openRouterProviderOrder.value,
    openRouterAllowFallbacks = openRouterAllowFallbacks.value,
)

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
) {
    // Discovery uses the kind selected at click time.
    val kind = selectedKind.value
    val enteredKey = newApiKey.value.trim()
    // The key is chosen in this order: the newly typed key, then the key field, then the stored
    // active key. For example, an empty new key and a field of " sk " give "sk".
    val key = enteredKey.ifBlank { apiKey.value.trim() }.ifBlank { getSavedApiKey(kind) }
    statusProviderMessage.value = null
    // CUSTOM providers may run discovery without a key.
    if (key.isBlank() && kind != ProviderKind.CUSTOM) {
        status.value = context.getString(R.string.st_discover_need_key)
        statusOk.value = false
        return
    }
    val title = context.getString(kind.titleRes)
    // The profile is taken before launching, so edits made during discovery do not change this
    // request.
    val profile = providerProfile(kind, baseUrl, model, dshApi, openRouterProviderOrder, openRouterAllowFallbacks)
    isDiscovering.value = true
    status.value = context.getString(R.string.st_discovering_models_from, title)
    statusOk.value = true
    scope.launch {
        // The status fields below are set from the coroutine once the callback returns.
        val result = onDiscoverModels(profile, key)
        isDiscovering.value = false
        // On failure the models list stays as it was, and the provider's own message is shown
        // apart from the status.
        if (!result.ok) {
            status.value = result.message
            statusOk.value = false
            statusProviderMessage.value = result.providerMessage
            return@launch
        }
        models.value = result.models
        showModels.value = true
        status.value = context.getString(R.string.st_discovered_models_from, result.models.size, title)
        // A new key that lists models is worth keeping.
        if (enteredKey.isNotBlank()) {
            // Only a newly typed key is saved. A blank label becomes null, so addApiKey names it
            // "Key N". The returned list replaces savedKeys, and the new-key inputs are cleared
            // and hidden.
            savedKeys.value = onAddApiKey(kind, enteredKey, newKeyName.value.trim().ifBlank { null })
            apiKey.value = enteredKey
            newApiKey.value = ""
            newKeyName.value = ""
            newKeyVisible.value = false
        }
    }
}
