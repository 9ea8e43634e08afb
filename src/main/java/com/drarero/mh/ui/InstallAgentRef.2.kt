package com.drarero.mh.ui

import com.drarero.mh.model.AgentKind

/**
 * Adapter exposing MainViewModel.installAgent as a single AgentKind callback.
 */
private class InstallAgentRef(private val viewModel: MainViewModel) : (AgentKind) -> Unit {
    override fun invoke(kind: AgentKind) = viewModel.installAgent(kind)
}
