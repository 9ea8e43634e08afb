/*
 * Lists the changes held in the state as cards, under a heading, with a placeholder line when
 * there are none. The expanded card is tracked here as one shared path. Each card's undo and keep
 * actions go straight to the view model's undoChange and keepChange.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarero.mh.R

/** The files the last task changed, each with its diff and keep/undo buttons. */
@Composable
internal fun ChangesTab(viewModel: MainViewModel, state: AppUiState) {
    // Shared by every card; it holds a single path, or null.
    val expandedPath = remember { mutableStateOf<String?>(null) }
    val changes = state.changes
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(stringResource(R.string.ws_review_ai_changes), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        if (changes.isEmpty()) item { Text(stringResource(R.string.ws_no_changes_yet)) }
        // Each row is keyed by its change's path.
        items(changes.size, key = ChangesTabItemKey({ it.path }, changes), contentType = ChangesTabContentType({ "change" }, changes)) {
            ChangeItemCard(changes, it, expandedPath, viewModel::undoChange, viewModel::keepChange)
        }
    }
}
