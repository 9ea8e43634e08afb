package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.submitAntigravityCode as a single String callback.
 */
private class SubmitAntigravityCodeRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.submitAntigravityCode(code)
}
