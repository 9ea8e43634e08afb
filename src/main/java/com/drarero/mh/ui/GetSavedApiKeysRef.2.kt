package com.drarero.mh.ui

import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind

// Adapter that presents a MainViewModel method as a function of the provider kind.
private class GetSavedApiKeysRef(private val viewModel: MainViewModel) : (ProviderKind) -> List<ApiKeyInfo> {
    /**
     * Returns whatever list the view model returns for this kind; no filtering or copying happens
     * here.
     */
    override fun invoke(kind: ProviderKind): List<ApiKeyInfo> = viewModel.getSavedApiKeys(kind)
}
