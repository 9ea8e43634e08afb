/*
 * Exposes saved API key lookup by provider kind as a function that returns the view model's
 * string.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ProviderKind

internal class GetSavedApiKeyRef(
    private val receiver: MainViewModel,
) : Function1<ProviderKind, String>{
    override fun invoke(kind: ProviderKind): String {
        return receiver.getSavedApiKey(kind)
    }
}
