/*
 * Forwards each URL string unchanged to MainViewModel.setDebugUpdateManifestUrl as a one-argument
 * callback.
 */
package com.drarero.mh.ui

internal class SetDebugUpdateManifestUrlRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(url: String) = viewModel.setDebugUpdateManifestUrl(url)
}
