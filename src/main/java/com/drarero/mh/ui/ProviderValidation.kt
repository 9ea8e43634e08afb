/*
 * Checks the provider settings held in Compose state and records the outcome either on the active
 * saved key or in the shared status fields. A profile is built from the form state. Claude
 * profiles are saved without any connection check, and every other kind is saved only after
 * onValidateProvider returns Success. isValidating is raised at the start and lowered before each
 * of the two returns.
 */
package com.drarero.mh.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drarero.mh.R
import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.ProviderProfile
import com.drarero.mh.network.ConnectionValidation
import com.drarero.mh.network.DiscoveredModel

suspend fun runProviderValidation(
    context: Context,
    onSaveProvider: (ProviderProfile, String) -> Unit,
    onValidateProvider: suspend (ProviderProfile, String, List<DiscoveredModel>) -> ConnectionValidation,
    selectedProviderVerifiedMessage: String,
    verifiedStatusLabel: String,
    isValidating: MutableState<Boolean>,
    savedKeys: MutableState<List<ApiKeyInfo>>,
    keyConnectionStatuses: MutableState<Map<String, KeyConnectionStatus>>,
    status: MutableState<String?>,
    statusOk: MutableState<Boolean>,
    selectedKind: MutableState<ProviderKind>,
    baseUrl: MutableState<String>,
    model: MutableState<String>,
    dshApi: MutableState<String>,
    openRouterProviderOrder: MutableState<String>,
    openRouterAllowFallbacks: MutableState<Boolean>,
    apiKey: MutableState<String>,
    models: MutableState<List<DiscoveredModel>>,
    statusProviderMessage: MutableState<String?>
) {
    isValidating.value = true
    // The first key flagged isActive decides where progress and results go. When no key is active,
    // the shared status, statusOk and statusProviderMessage fields are used instead.
    val activeKey = savedKeys.value.firstOrNull { it.isActive }
    if (activeKey != null) {
        // Adding a pair builds a new map that replaces any earlier entry for this key id, and
        // assigning that map back is the change Compose observes.
        keyConnectionStatuses.value = keyConnectionStatuses.value + (activeKey.id to KeyConnectionStatus(context.getString(R.string.st_checking_connection)))
        // Clears the shared message so only the per-key entry shows progress.
        status.value = null
    } else {
        status.value = context.getString(R.string.st_checking_connection)
        statusOk.value = true
    }
    val kind = selectedKind.value
    val profile = providerProfile(kind, baseUrl, model, dshApi, openRouterProviderOrder, openRouterAllowFallbacks)
    // Claude skips validation. Unlike the other kinds, it writes the shared status even when a key
    // is active, and it also marks that key as saved.
    if (kind == ProviderKind.CLAUDE) {
        onSaveProvider(profile, apiKey.value.trim())
        status.value = context.getString(R.string.st_claude_token_saved_status)
        statusOk.value = true
        if (activeKey != null) {
            // The positional arguments follow the order named on the failure path: message, ok,
            // providerMessage, badgeFallback.
            keyConnectionStatuses.value = keyConnectionStatuses.value + (activeKey.id to KeyConnectionStatus(context.getString(R.string.st_subscription_token_saved), true, null, context.getString(R.string.st_saved)))
        }
        isValidating.value = false
        return
    }
    // Surrounding whitespace in the key field is trimmed off before both validation and saving.
    when (val validation = onValidateProvider(profile, apiKey.value.trim(), models.value)) {
        is ConnectionValidation.Success -> {
            onSaveProvider(profile, apiKey.value.trim())
            if (activeKey != null) {
                keyConnectionStatuses.value = keyConnectionStatuses.value + (activeKey.id to KeyConnectionStatus(selectedProviderVerifiedMessage, true, null, verifiedStatusLabel))
            } else {
                status.value = selectedProviderVerifiedMessage
                statusOk.value = true
            }
        }
        is ConnectionValidation.Failure -> {
            // On failure nothing is saved. The provider's own message is kept next to the main
            // message, and the label becomes the badge fallback.
            if (activeKey != null) {
                keyConnectionStatuses.value =
                    keyConnectionStatuses.value + (
                            activeKey.id to KeyConnectionStatus(
                                message = validation.message,
                                ok = false,
                                providerMessage = validation.providerMessage,
                                badgeFallback = validation.label
                            )
                            )
            } else {
                status.value = validation.message
                statusOk.value = false
                statusProviderMessage.value = validation.providerMessage
            }
        }
    }
    isValidating.value = false
}
