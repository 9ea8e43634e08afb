/*
 * Wraps MainViewModel.stopInactiveDeveloperProcesses in a no-argument function object, adding no
 * logic.
 */
package com.drarero.mh.ui

internal class StopInactiveDeveloperProcessesRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.stopInactiveDeveloperProcesses()
}
