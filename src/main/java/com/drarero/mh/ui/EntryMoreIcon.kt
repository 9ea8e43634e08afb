/*
 * Draws the overflow-menu icon for one workspace entry at a fixed 18 dp, tinted with the theme's
 * muted on-surface color.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarero.mh.R
import com.drarero.mh.model.WorkspaceEntry

internal class EntryMoreIcon(
    private val entry: WorkspaceEntry,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.fm_more_actions, entry.name),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
