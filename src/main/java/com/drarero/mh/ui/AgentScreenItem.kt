/*
 * Draws one entry of a discovered-model list as a tappable rounded card. The card gets an accent
 * fill and border when its id matches the shared selection. The three MutableState holders belong
 * to the caller. A tap passes the model and all three holders to SelectDiscoveredModelAction, and
 * AgentScreenItemLabel supplies the card's inner content.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarero.mh.network.DiscoveredModel
import com.drarero.mh.ui.theme.pocketOrange

// Row content for the model picker list; the selected model is highlighted in orange.
class AgentScreenItem(
    private val items: List<DiscoveredModel>,
    private val selectedModel: MutableState<String>,
    private val modelSearch: MutableState<String>,
    private val showModels: MutableState<Boolean>
) {
    /**
     * Being an operator, an instance can be called like a function with a LazyItemScope and a row
     * index.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val model = items[index]
        // Selection is by id.
        val selected = selectedModel.value == model.id
        // Selected cards use pocketOrange at 0.1 fill and 0.45 border alpha. Unselected cards use
        // the theme surfaceVariant at 0.28 and outlineVariant at 0.45, so the border alpha stays
        // the same and only its colour changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(selectedModel, model, modelSearch, showModels) {
                        // Keyed on all four values, so the same action instance is reused across
                        // recompositions until one of them changes.
                        SelectDiscoveredModelAction(model, selectedModel, modelSearch, showModels)
                    }
                ),
            shape = RoundedCornerShape(14.dp),
            color = if (selected) pocketOrange.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.28f),
            border = BorderStroke(
                1.dp,
                if (selected) pocketOrange.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
            ),
            content = AgentScreenItemLabel(selected, model)
        )
    }
}
