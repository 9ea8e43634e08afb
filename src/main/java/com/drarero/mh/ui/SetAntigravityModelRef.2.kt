package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.setAntigravityModel; the string is passed without checks.
 */
private class SetAntigravityModelRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(model: String) = viewModel.setAntigravityModel(model)
}
