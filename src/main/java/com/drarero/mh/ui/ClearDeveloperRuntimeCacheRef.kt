/*
 * Wraps MainViewModel.clearDeveloperRuntimeCache in a no-argument function object, adding no
 * logic.
 */
package com.drarero.mh.ui

internal class ClearDeveloperRuntimeCacheRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearDeveloperRuntimeCache()
}
