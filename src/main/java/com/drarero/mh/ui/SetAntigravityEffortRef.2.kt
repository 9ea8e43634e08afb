package com.drarero.mh.ui

/**
 * Adapter exposing MainViewModel.setAntigravityEffort; the string is passed without checks.
 */
private class SetAntigravityEffortRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(effort: String) = viewModel.setAntigravityEffort(effort)
}
