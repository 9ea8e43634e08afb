/*
 * Runs one project terminal command on the IO dispatcher and saves the appended history and new
 * cwd for that project. It refreshes the visible terminal only if that project is still active,
 * then clears the model's running-process fields.
 */
package com.drarero.mh.ui

import com.drarero.mh.R
import com.drarero.mh.model.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class RunProjectTerminalCommandBlock(
    private val command: String,
    private val existingLines: List<TerminalOutputLine>,
    private val model: MainViewModel,
    private val project: Project,
    private val startingCwd: String,
) {
    suspend operator fun invoke() {
        val result =
            withContext(Dispatchers.IO) {
                ProjectTerminalResultBlock(
                    model = model,
                    project = project,
                    command = command,
                    startingCwd = startingCwd,
                ).invoke()
            }
        val output =
            result.output.ifBlank {
                // Blank output with exit code 2 becomes the exit-code message, while blank output
                // with exit code 0 stays empty.
                if (result.exitCode == 0) "" else model.str(R.string.vm_process_exited_code, result.exitCode)
            }
        // Only the newest 100 entries are kept and saved.
        val updatedLines = (existingLines + TerminalOutputLine(command = command, output = output, exitCode = result.exitCode)).takeLast(100)
        model.saveProjectTerminal(project.id, result.cwd, updatedLines)
        // The active project may have changed while the command ran.
        if (model._state.value.activeProject?.id == project.id) {
            model._state.update {
                it.copy(
                    localTerminalLines = updatedLines,
                    terminalCwd = result.cwd,
                    localTerminalLiveOutput = "",
                    localTerminalIsLive = false,
                )
            }
            model.refreshProjectFiles()
        }
        // These fields are reset after every completion, including when another project is shown.
        model.projectTerminalProcess = null
        model.projectTerminalProjectId = null
        model.projectTerminalStopRequested = false
    }
}
