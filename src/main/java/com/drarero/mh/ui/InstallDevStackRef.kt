package com.drarero.mh.ui

import com.drarero.mh.model.DevStack

// Adapter that presents MainViewModel.installDevStack as a one-argument callback,
// leaving its second parameter at its default value.
internal class InstallDevStackRef(private val viewModel: MainViewModel) : (DevStack) -> Unit {
    /**
     * Holds the view model reference, so it lives as long as this adapter.
     */
    override fun invoke(devStack: DevStack) = viewModel.installDevStack(devStack)
}
