/*
 * Pairs an agent with its installed and latest version strings.
 */
package com.drarero.mh.runtime

import com.drarero.mh.model.AgentKind

data class AgentUpdateInfo(
    val kind: AgentKind,
    val installedVersion: String,
    val latestVersion: String,
)
