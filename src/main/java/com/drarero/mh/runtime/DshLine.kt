/*
 * Classifies a dsh line as reasoning heading, reasoning summary, diagnostic or answer text.
 */
package com.drarero.mh.runtime

sealed interface DshLine {
    data object ReasoningHeading : DshLine
    data class Reasoning(val summary: String) : DshLine
    data class Diagnostic(val text: String) : DshLine
    data class Answer(val text: String) : DshLine
}
