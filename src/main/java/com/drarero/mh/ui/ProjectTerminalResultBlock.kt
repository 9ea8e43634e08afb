/*
 * Runs a project terminal command without letting exceptions escape to the caller.
 */
package com.drarero.mh.ui

import com.drarero.mh.R
import com.drarero.mh.model.Project

internal class ProjectTerminalResultBlock(
    private val model: MainViewModel,
    private val project: Project,
    private val command: String,
    private val startingCwd: String,
) {
    /**
     * Any thrown error becomes exit code 1 with its message, or its class name when it has none,
     * and the cwd stays at startingCwd.
     */
    suspend operator fun invoke(): ProjectTerminalResult =
        runCatching { model.runProjectTerminalProcess(project.id, command, startingCwd) }.getOrElse { error ->
            ProjectTerminalResult(
                output = model.str(R.string.vm_terminal_error, error.message ?: error.javaClass.simpleName),
                exitCode = 1,
                cwd = startingCwd,
            )
        }
}
