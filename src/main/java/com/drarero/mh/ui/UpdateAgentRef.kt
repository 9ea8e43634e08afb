package com.drarero.mh.ui

/**
 * Adapts MainViewModel to a function that passes an AgentKind straight to updateAgent.
 */
internal class UpdateAgentRef(private val receiver: MainViewModel) : (com.drarero.mh.model.AgentKind) -> Unit {
  override fun invoke(agent: com.drarero.mh.model.AgentKind) {
    receiver.updateAgent(agent)
  }
}
