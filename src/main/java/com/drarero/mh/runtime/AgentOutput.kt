package com.drarero.mh.runtime

/** One piece of an agent's streamed output: answer text to add, or a tool step for the work block. */
sealed interface AgentOutput {
    data class Text(val text: String) : AgentOutput
    data class Step(val text: String) : AgentOutput
}
