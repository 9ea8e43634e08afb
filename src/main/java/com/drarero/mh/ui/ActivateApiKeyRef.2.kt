package com.drarero.mh.ui

import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind

/**
 * Adapter exposing MainViewModel.activateApiKey as a two-argument function value.
 */
private class ActivateApiKeyRef(private val viewModel: MainViewModel) : (ProviderKind, String) -> List<ApiKeyInfo> {
    /**
     * The returned list comes straight from the view model after activation.
     */
    override fun invoke(kind: ProviderKind, tokenId: String): List<ApiKeyInfo> =
        viewModel.activateApiKey(kind, tokenId)
}
