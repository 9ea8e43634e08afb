/*
 * Adapts MainViewModel to a three-argument function type; each call hands kind, raw key and
 * optional label to addApiKey and returns its list.
 */
package com.drarero.mh.ui

import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind

internal class AddApiKeyRef(private val viewModel: MainViewModel) : (ProviderKind, String, String?) -> List<ApiKeyInfo> {
    override fun invoke(kind: ProviderKind, rawKey: String, label: String?): List<ApiKeyInfo> =
        viewModel.addApiKey(kind, rawKey, label)
}
