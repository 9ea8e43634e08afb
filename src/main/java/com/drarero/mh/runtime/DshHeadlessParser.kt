/*
 * Classifies one trimmed dsh output line: lines prefixed "dsh:" become reasoning or diagnostics,
 * and every other line is answer text.
 */
package com.drarero.mh.runtime

object DshHeadlessParser {
    fun parseLine(rawLine: String): DshLine {
        val line = rawLine.trim()
        if (line.startsWith("dsh:")) {
            val body = line.removePrefix("dsh:").trim()
            if (body.startsWith("reasoning:")) {
                val summary = body.removePrefix("reasoning:").trim()
                return if (summary.isBlank()) {
                    DshLine.ReasoningHeading
                } else {
                    DshLine.Reasoning(summary)
                }
            }
            // A bare "dsh:" line keeps the whole trimmed line as its text, so diagnostic text is
            // never blank.
            return DshLine.Diagnostic(body.ifBlank { line })
        }
        return DshLine.Answer(line)
    }
}
