/*
 * Draws one change entry of a lazy list as a full-width card, with ChangeCardContent as its body.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.drarero.mh.model.ChangeItem

@Composable
internal fun LazyItemScope.ChangeItemCard(
    items: List<ChangeItem>,
    index: Int,
    expandedPath: MutableState<String?>,
    onUndoFile: (String) -> Unit,
    onKeepFile: (String) -> Unit,
) {
    val change = items[index]
    // A card counts as expanded only when the shared path equals its own path. For example, with
    // expandedPath "a.kt" only the card for "a.kt" is expanded.
    val expanded = readChangesExpandedPath(expandedPath) == change.path
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        ChangeCardContent(
            expandedPath = expandedPath,
            expanded = expanded,
            change = change,
            onUndoFile = onUndoFile,
            onKeepFile = onKeepFile,
        )
    }
}
