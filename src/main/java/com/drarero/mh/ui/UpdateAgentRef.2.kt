package com.drarero.mh.ui

import com.drarero.mh.model.AgentKind

/**
 * Adapter exposing MainViewModel.updateAgent as a single AgentKind callback.
 */
private class UpdateAgentRef(private val viewModel: MainViewModel) : (AgentKind) -> Unit {
    override fun invoke(kind: AgentKind) = viewModel.updateAgent(kind)
}
