/*
 * A no-argument action that, when invoked, hands the stored log line to onOpenLogLine.
 */
package com.drarero.mh.ui

import com.drarero.mh.runtime.AndroidLogLine

internal class OpenLogLineAction(
    private val onOpenLogLine: (AndroidLogLine) -> Unit,
    private val line: AndroidLogLine
) : () -> Unit {
    override fun invoke() {
        onOpenLogLine(line)
    }
}
