/*
 * Runs a credential check by passing the current model list to onValidate, and writes progress and
 * outcome into shared Compose state holders. On success it shows the message and then calls
 * onSave. On failure it shows both messages, marks the status as not OK and does not save.
 */
package com.drarero.mh.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drarero.mh.R
import com.drarero.mh.network.ConnectionValidation
import com.drarero.mh.network.DiscoveredModel

private suspend fun validateProviderCredentials(
    context: Context,
    onValidate: suspend (List<DiscoveredModel>) -> ConnectionValidation,
    onSave: () -> Unit,
    isValidating: MutableState<Boolean>,
    status: MutableState<String>,
    statusDetails: MutableState<String?>,
    statusOk: MutableState<Boolean>,
    models: MutableState<List<DiscoveredModel>>
) {
    // Set before the suspending call, so observers see the checking message while validation runs.
    isValidating.value = true
    status.value = context.getString(R.string.provider_checking_settings)
    // Clears details left over from an earlier failure.
    statusDetails.value = null
    statusOk.value = true

    val result = onValidate(models.value)
    when (result) {
        is ConnectionValidation.Success -> {
            status.value = result.message
            statusOk.value = true
            onSave()
        }

        is ConnectionValidation.Failure -> {
            status.value = result.message
            statusDetails.value = result.providerMessage
            statusOk.value = false
        }
    }
    isValidating.value = false
}
