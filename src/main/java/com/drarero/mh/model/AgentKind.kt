package com.drarero.mh.model

import com.drarero.mh.R

/** The coding agents; bundleId names the runtime bundle that installs the agent's command. */
enum class AgentKind(val titleRes: Int, val subtitleRes: Int, val bundleId: String, val command: String) {
    /**
     * Every agent's bundleId and command hold the same string, but they are separate fields and
     * may differ.
     */
    CLAUDE(R.string.agent_title_claude, R.string.agent_subtitle_claude, "claude", "claude"),
    ANTIGRAVITY(R.string.agent_title_antigravity, R.string.agent_subtitle_antigravity, "agy", "agy"),
    DSH(R.string.agent_title_deepseek, R.string.agent_subtitle_deepseek, "dsh", "dsh"),
}
