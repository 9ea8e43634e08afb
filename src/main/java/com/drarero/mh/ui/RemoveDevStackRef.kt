/*
 * Presents MainViewModel.removeDevStack as a one-argument callback, passing each DevStack through
 * unchanged.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.DevStack

internal class RemoveDevStackRef(private val viewModel: MainViewModel) : (DevStack) -> Unit {
    override fun invoke(devStack: DevStack) = viewModel.removeDevStack(devStack)
}
