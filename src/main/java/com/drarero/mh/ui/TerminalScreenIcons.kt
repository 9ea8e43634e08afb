/*
 * Provides two composable lambdas that draw the same delete-outline icon, labelled with the
 * localized clear-output description. They differ only in size, and neither sets a tint, so both
 * take the surrounding content colour.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarero.mh.R

object TerminalScreenIcons {
    /**
     * With no size modifier, Icon keeps its Material 3 default of 24 dp.
     */
    public val clearOutputIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = stringResource(R.string.ws_terminal_clear_output)
        )
    }

    /**
     * Fixed at 20 dp, 4 dp smaller than the default.
     */
    public val clearOutputIconSized: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = stringResource(R.string.ws_terminal_clear_output),
            modifier = Modifier.size(20.dp)
        )
    }
}
