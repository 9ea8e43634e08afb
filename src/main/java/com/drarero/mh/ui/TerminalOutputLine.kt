/*
 * Holds one finished command with its printed output and exit code.
 */
package com.drarero.mh.ui

data class TerminalOutputLine(
    val command: String,
    val output: String,
    val exitCode: Int,
)
