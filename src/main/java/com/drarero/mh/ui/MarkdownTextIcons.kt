/*
 * Holds one reusable composable lambda that draws an 18 dp play-arrow icon. It is tinted with the
 * orange accent and labelled with the localized run-in-terminal string.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarero.mh.R
import com.drarero.mh.ui.theme.pocketOrange

object MarkdownTextIcons {
    /**
     * Stored as a val, so every caller shares one lambda instance.
     */
    public val runInTerminalIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource(R.string.ws_md_run_in_terminal),
            modifier = Modifier.size(18.dp),
            tint = pocketOrange
        )
    }
}
