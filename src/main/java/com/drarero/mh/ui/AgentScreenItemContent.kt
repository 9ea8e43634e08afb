/*
 * Draws one tappable row of a lazy list for the string at the given index, and marks it selected
 * when it equals state.antigravityModel. Selected rows get an orange tint, an orange border and
 * semibold text. Tapping a row passes the string to onSetAntigravityModel, then closes the sheet
 * by setting showAntigravityModelSheet to false.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarero.mh.ui.theme.pocketOrange

internal class AgentScreenItemContent(
    private val items: List<String>,
    private val state: AppUiState,
    private val onSetAntigravityModel: (String) -> Unit,
    private val showAntigravityModelSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = state.antigravityModel == item
        // Keyed on the callback, the item and the sheet state, remember hands back the same lambda
        // across recompositions and builds a new one only when one of those three changes.
        val onClick = remember(onSetAntigravityModel, item, showAntigravityModelSheet) {
            {
                onSetAntigravityModel(item)
                showAntigravityModelSheet.value = false
            }
        }
        // Unselected rows use the theme's surfaceVariant and outlineVariant at low alpha, so their
        // look follows the active colour scheme.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(14.dp),
            color = if (selected) pocketOrange.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.28f),
            border = BorderStroke(
                1.dp,
                if (selected) pocketOrange.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
            )
        ) {
            Text(
                text = item,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}
