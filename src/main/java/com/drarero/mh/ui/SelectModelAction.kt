/*
 * Click action for one discovered model. It passes the model's id to onModel, then clears the
 * status message, empties the search text and hides the model list.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.network.DiscoveredModel

internal class SelectModelAction(
    private val onModel: (String) -> Unit,
    private val option: DiscoveredModel,
    private val status: MutableState<String?>,
    private val modelSearch: MutableState<String>,
    private val showModels: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onModel(option.id)
        status.value = null
        modelSearch.value = ""
        showModels.value = false
    }
}
