/*
 * Adapts MainViewModel to a function that passes an AgentKind straight to installAgent.
 */
package com.drarero.mh.ui

internal class InstallAgentRef(private val receiver: MainViewModel) : (com.drarero.mh.model.AgentKind) -> Unit {
  override fun invoke(agent: com.drarero.mh.model.AgentKind) {
    receiver.installAgent(agent)
  }
}
