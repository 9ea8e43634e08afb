package com.drarero.mh.ui

import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind

/**
 * Adapter exposing MainViewModel.removeApiKey as a two-argument function value.
 */
private class RemoveApiKeyRef(private val viewModel: MainViewModel) : (ProviderKind, String) -> List<ApiKeyInfo> {
    /**
     * Same signature as activation, so the two adapters are interchangeable by type.
     */
    override fun invoke(kind: ProviderKind, tokenId: String): List<ApiKeyInfo> =
        viewModel.removeApiKey(kind, tokenId)
}
