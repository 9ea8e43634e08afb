/*
 * Click action bound to one provider; invoking it passes that provider to onSelected.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ProviderKind

internal class SelectProviderAction(
    private val onSelected: (ProviderKind) -> Unit,
    private val provider: ProviderKind,
) : () -> Unit {
    override fun invoke() {
        onSelected(provider)
    }
}
