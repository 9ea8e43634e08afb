/*
 * Adapts MainViewModel.refreshDeveloperDiagnostics into a no-argument callback, delegating every
 * invocation directly.
 */
package com.drarero.mh.ui

internal class RefreshDeveloperDiagnosticsRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshDeveloperDiagnostics()
}
