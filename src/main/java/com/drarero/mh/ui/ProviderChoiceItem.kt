/*
 * Draws one provider choice in a lazy list: a row marked selected when it equals the current
 * provider, with a remembered action that reports that provider.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarero.mh.model.ProviderKind

class ProviderChoiceItem(
    private val items: List<ProviderKind>,
    private val selected: ProviderKind,
    private val onSelected: (ProviderKind) -> Unit,
    private val visibleProviders: List<ProviderKind>,
) {
    val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val provider = items[index]
        ProviderChoiceRow(
            provider,
            selected == provider,
            remember(onSelected, provider) { SelectProviderAction(onSelected, provider) }
        )
        if (index != visibleProviders.lastIndex) {
            // The divider is skipped at the last index of visibleProviders, not of items. With
            // three visible providers, indices 0 and 1 get a divider and index 2 does not.
            HorizontalDivider(
                modifier = Modifier.padding(start = 68.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )
        }
    }
}
