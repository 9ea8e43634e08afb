/*
 * Applies a picked discovered model by storing its id as the selected model, clearing the search
 * text and closing the model list.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.MutableState
import com.drarero.mh.network.DiscoveredModel

internal class SelectDiscoveredModelAction(
    private val option: DiscoveredModel,
    private val model: MutableState<String>,
    private val modelSearch: MutableState<String>,
    private val showModels: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        model.value = option.id
        // The search is cleared so that the next time the list opens, no earlier filter text is
        // left in it.
        modelSearch.value = ""
        showModels.value = false
    }
}
