/*
 * Renders one GitHub repository as a rounded, tinted, full-width clickable card in a lazy list. A
 * click runs a clone action bound to that repository, the clone callback and the dialog visibility
 * state.
 */
package com.drarero.mh.ui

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
import com.drarero.mh.network.GitHubRepository

class RepositoryItem(
    private val items: List<GitHubRepository>,
    private val state: AppUiState,
    private val showGitHubDialogState: MutableState<Boolean>,
    private val onCloneGitHub: (GitHubRepository) -> Unit,
) {
    /**
     * Clicks are ignored while state.gitCloneRunning is true, so no further clone starts from the
     * list during a running one. The action is remembered per repository, callback and dialog
     * state, so recomposition reuses it.
     */
    val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val repository = items[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !state.gitCloneRunning,
                    onClick = remember(showGitHubDialogState, onCloneGitHub, repository) { CloneRepositoryAction(onCloneGitHub, repository, showGitHubDialogState) }
                ),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
            content = { RepositoryCardContent(repository) }
        )
    }
}
