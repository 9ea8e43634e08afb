package com.drarero.mh.ui

/** cwd is the guest folder the shell ended in, so a cd carries over to the next command. */
data class ProjectTerminalResult(
    val output: String,
    val exitCode: Int,
    val cwd: String,
)
