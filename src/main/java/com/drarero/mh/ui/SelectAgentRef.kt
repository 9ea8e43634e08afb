package com.drarero.mh.ui

/**
 * Adapts MainViewModel to a function that passes an AgentKind straight to selectAgent.
 */
internal class SelectAgentRef(private val receiver: MainViewModel) : (com.drarero.mh.model.AgentKind) -> Unit {
  override fun invoke(agent: com.drarero.mh.model.AgentKind) {
    receiver.selectAgent(agent)
  }
}
