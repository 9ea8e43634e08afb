/*
 * Runs installer work and both terminals, and gathers runtime diagnostics. Agent and stack
 * installs and removals share runInstallJob, which runs one job at a time and uses installDetail
 * as its busy flag. Agent updates use agentUpdateMessage as their own busy flag. A command goes to
 * the project terminal when a project is open: bash -c inside the installed runtime, with a folder
 * marker so a cd carries over. Otherwise it goes to the local terminal. localTerminalIsLive blocks
 * overlap. Diagnostics refresh at most once a second, and stopping processes resets that limit to
 * force a refresh.
 */
package com.drarero.mh.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack
import com.drarero.mh.model.Project
import com.drarero.mh.runtime.AgentUpdateInfo
import com.drarero.mh.runtime.sanitizeTerminalOutput
import com.drarero.mh.runtime.waitForProcessExit
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Printed before the shell's last folder at the end of a project terminal command. */
private const val CWD_MARKER = "__pocketdev_cwd__:"

/**
 * Matches whole words of common package managers; "pip3?" matches both pip and pip3, so "sudo
 * apt-get install x" matches.
 */
private val PACKAGE_COMMAND = Regex("""\b(apt|apt-get|aptitude|dpkg|pip3?|npm|pkg)\b""")

/**
 * The agent's title appears in both the progress and the result messages.
 */
internal fun MainViewModel.installAgent(kind: AgentKind) {
    val name = str(kind.titleRes)
    runInstallJob(str(R.string.rt_install_installing_named, name), str(R.string.vm_agent_ready, name), name, R.string.vm_install_failed_named) { time, bytes, speed ->
        installer.installAgent(kind, installProgressListener(this, time, bytes, speed))
    }
}

/**
 * Needs a pending update for this kind, and no update already running.
 */
internal fun MainViewModel.updateAgent(kind: AgentKind) {
    val update = _state.value.agentUpdates.firstOrNull { it.kind == kind } ?: return
    if (_state.value.agentUpdateMessage != null) return
    val name = str(kind.titleRes)
    _state.update { it.copy(agentUpdateMessage = str(R.string.vm_preparing_version, update.latestVersion), agentUpdateFraction = 0f, agentUpdateIndeterminate = true) }
    viewModelScope.launch {
        // Two fresh long counters are handed to the runner.
        val runner = AgentUpdateRunner(this@updateAgent, kind, update, Ref.LongRef(), Ref.LongRef())
        val result = withContext(Dispatchers.IO) { with(runner) { invoke() } }
        // Bundles are read again whether the update succeeded or failed.
        refreshInstalledBundles()
        _state.update { s ->
            s.copy(
                agentUpdateMessage = null,
                agentUpdateIndeterminate = false,
                agentUpdates = if (result.isSuccess) s.agentUpdates - update else s.agentUpdates,
                message = result.fold({ str(R.string.vm_agent_updated_to, name, update.latestVersion) }, { str(R.string.vm_update_failed_named, name, it.message.orEmpty()) }),
            )
        }
    }
}

/**
 * Lists an update only for agents that are installed, appear in the manifest, and have a newer
 * version there.
 */
internal fun MainViewModel.checkAgentUpdates() {
    _state.update { it.copy(status = str(R.string.vm_checking_agent_releases)) }
    viewModelScope.launch {
        val result = withContext(Dispatchers.IO) {
            // One failure, such as the manifest fetch, fails the whole check; the pending list
            // then stays as it was.
            runCatching {
                val manifest = installer.fetchManifest()
                AgentKind.entries.mapNotNull { kind ->
                    val installed = installer.installedVersion(kind.bundleId)
                    val latest = manifest[kind.bundleId]?.version
                    if (installed != null && latest != null && isNewerVersion(latest, installed)) AgentUpdateInfo(kind, installed, latest) else null
                }
            }
        }
        val resources = getApplication<Application>().resources
        _state.update { s ->
            result.fold(
                { updates ->
                    val message = if (updates.isEmpty()) str(R.string.vm_agents_up_to_date) else resources.getQuantityString(R.plurals.vm_agent_updates_available, updates.size, updates.size)
                    s.copy(status = null, agentUpdates = updates, message = message)
                },
                { s.copy(status = null, message = str(R.string.vm_agent_update_check_failed, it.message.orEmpty())) },
            )
        }
    }
}

internal fun MainViewModel.selectAgent(kind: AgentKind) {
    // The choice is persisted and then shown in state.
    preferences.activeAgent = kind
    _state.update { it.copy(activeAgent = kind) }
}

internal fun MainViewModel.installDevStack(stack: DevStack) {
    val label = str(stack.labelRes)
    runInstallJob(str(R.string.rt_install_installing_named, label), str(R.string.rt_install_stack_installed, label), label, R.string.vm_install_failed_named) { time, bytes, speed ->
        installStackWithProgress(this, stack, time, bytes, speed)
    }
}

/**
 * Removal ignores the progress counters.
 */
internal fun MainViewModel.removeDevStack(stack: DevStack) {
    val label = str(stack.labelRes)
    runInstallJob(str(R.string.rt_install_removing_stack, label), str(R.string.rt_install_stack_removed, label), label, R.string.vm_remove_failed_named) { _, _, _ ->
        installer.removeBundle(stack.bundleId)
    }
}

/** Runs one install job at a time in the background; installDetail is set while it runs, message tells how it ended. */
private fun MainViewModel.runInstallJob(
    detail: String,
    done: String,
    name: String,
    failedMessage: Int,
    work: suspend (Ref.LongRef, Ref.LongRef, Ref.ObjectRef<Long?>) -> Unit,
) {
    // A second job is ignored while one runs. Otherwise the progress fields are reset before it
    // starts.
    if (_state.value.installDetail != null) return
    _state.update { it.copy(installDetail = detail, installProgress = null, installProgressFraction = 0f, installProgressBytes = null, installSpeedBytesPerSec = null) }
    viewModelScope.launch {
        // Each job gets fresh progress references, and failures are caught into result.
        val result = withContext(Dispatchers.IO) { runCatching { work(Ref.LongRef(), Ref.LongRef(), Ref.ObjectRef()) } }
        // Installed bundles are read again after success or failure.
        refreshInstalledBundles()
        // failedMessage is a format taking the name and the error text.
        _state.update { it.copy(installDetail = null, message = result.fold({ done }, { error -> str(failedMessage, name, error.message.orEmpty()) })) }
    }
}

/** Reads the installed agents and stacks and the chosen agent into the state. */
internal fun MainViewModel.refreshInstalledBundles() = _state.update { s ->
    s.copy(
        installedAgents = AgentKind.entries.mapNotNull { kind -> installer.installedVersion(kind.bundleId)?.let { kind to it } }.toMap(),
        installedStacks = DevStack.entries.filter { installer.installedVersion(it.bundleId) != null }.toSet(),
        activeAgent = preferences.activeAgent,
    )
}

/** True when latest is a higher dotted version than installed, e.g. 1.10.0 over 1.9.2. */
internal fun isNewerVersion(latest: String, installed: String): Boolean {
    // Parts are split on '.' and '-', non-numeric parts count as 0, and the shorter list is padded
    // with 0. Example: 1.10.0 against 1.9.2 gives differences 0, 1, -2; the first non-zero is 1,
    // so true. "1.0.0-beta" against "1.0.0" gives 1,0,0,0 against 1,0,0, which are equal, so
    // false.
    val a = latest.split('.', '-').map { it.toIntOrNull() ?: 0 }
    val b = installed.split('.', '-').map { it.toIntOrNull() ?: 0 }
    val difference = (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }.firstOrNull { it != 0 }
    return difference != null && difference > 0
}

/** Runs a command in the open project's terminal, or else in the Linux terminal, with its output live. */
internal fun MainViewModel.runTerminalCommand(command: String) {
    // A new command is ignored while one is live. With a project open, the project terminal takes
    // it and sets the live flag itself.
    if (_state.value.localTerminalIsLive) return
    _state.value.activeProject?.let { return runProjectTerminalCommand(it, command) }
    // The shared live-output flow is emptied before the command starts.
    _terminalLiveOutput.value = ""
    _state.update { it.copy(localTerminalIsLive = true, localTerminalLiveOutput = "") }
    viewModelScope.launch {
        // A child job copies live output into state until the command returns; then it is
        // cancelled.
        val live = launch { _terminalLiveOutput.collect { output -> _state.update { it.copy(localTerminalLiveOutput = output) } } }
        val (output, exitCode) = withContext(Dispatchers.IO) { RunTerminalCommandBlock(this@runTerminalCommand, command)() }
        live.cancel()
        // The local process's output file is deleted and its reference cleared, so input and
        // interrupts stop reaching it.
        terminalProcess?.outputFile?.delete()
        terminalProcess = null
        // History keeps the last 100 entries.
        _state.update {
            it.copy(
                localTerminalLines = (it.localTerminalLines + TerminalOutputLine(command, output, exitCode)).takeLast(100),
                localTerminalLiveOutput = "",
                localTerminalIsLive = false,
            )
        }
    }
}

private fun MainViewModel.runProjectTerminalCommand(project: Project, command: String) {
    // The history and folder are taken before the flags change and passed to the command block.
    val state = _state.value
    _state.update { it.copy(localTerminalIsLive = true, projectTerminalRunning = true) }
    viewModelScope.launch {
        // finally clears both flags even if the block throws or is cancelled.
        try {
            RunProjectTerminalCommandBlock(command, state.localTerminalLines, this@runProjectTerminalCommand, project, state.terminalCwd)()
        } finally {
            _state.update { it.copy(localTerminalIsLive = false, projectTerminalRunning = false) }
        }
    }
}

/** Shows the project's saved terminal (its last 100 entries and folder); opening a project calls this. */
internal fun MainViewModel.loadProjectTerminal(projectId: String) {
    // The project is looked up in the list and also as the active project.
    val project = (_state.value.projects + listOfNotNull(_state.value.activeProject)).firstOrNull { it.id == projectId }
    // The home folder is "/workspace", plus "/app" when folderPath is "app".
    val home = "/workspace" + project?.folderPath?.takeIf(String::isNotBlank)?.let { "/$it" }.orEmpty()
    // A missing or unreadable history file gives empty history and the home folder.
    val saved = runCatching { JSONObject(terminalHistoryFile(projectId).readText()) }.getOrNull()
    val entries = saved?.optJSONArray("lines") ?: JSONArray()
    val lines = (0 until entries.length()).map(entries::getJSONObject).map { TerminalOutputLine(it.getString("command"), it.getString("output"), it.getInt("exitCode")) }
    // A blank saved folder falls back to home.
    _state.update { it.copy(localTerminalLines = lines, terminalCwd = saved?.optString("cwd")?.ifBlank { null } ?: home, localTerminalLiveOutput = "") }
}

internal fun MainViewModel.sendTerminalInput(input: String) {
    // Input goes to the project terminal's process first.
    val process = projectTerminalProcess ?: terminalProcess
    if (process == null) _state.update { it.copy(status = str(R.string.vm_process_not_accepting_input)) } else sendProcessInput(process, input)
}

internal fun MainViewModel.interruptTerminalCommand() {
    val process = projectTerminalProcess ?: terminalProcess ?: return
    // The stop flag is true only when the process being interrupted is the project terminal's.
    projectTerminalStopRequested = process === projectTerminalProcess
    viewModelScope.launch(Dispatchers.IO) { process.interruptProcess() }
}

internal fun MainViewModel.clearTerminal() {
    // The saved history on disk is emptied for the open project, but its folder is kept.
    _state.value.activeProject?.let { saveProjectTerminal(it.id, _state.value.terminalCwd, emptyList()) }
    _state.update { it.copy(localTerminalLines = emptyList(), localTerminalLiveOutput = "") }
}

/** Plain output for a command run without a terminal: no pagers, no colours. */
internal fun MainViewModel.prepareInteractiveShellCommand(command: String): String = "export TERM=dumb PAGER=cat GIT_PAGER=cat\n$command"

/** A package command whose output now ends in a yes-by-default question, such as apt's "Do you want to continue? [Y/n]". */
internal fun MainViewModel.shouldAutoConfirmPackageCommand(command: String, output: String): Boolean =
    PACKAGE_COMMAND.containsMatchIn(command) && sanitizeTerminalOutput(output).trimEnd().endsWith("[Y/n]")

/**
 * Blocks until the command exits. It runs bash -c inside the installed runtime with the workspace
 * by id, no extra environment, and the given folder.
 */
internal fun MainViewModel.runProjectTerminalProcess(projectId: String, command: String, cwd: String): ProjectTerminalResult {
    val runtime = installer.installedRuntime()
    val workspace = File(getApplication<Application>().filesDir, "workspaces/$projectId")
    // The shell prints its last folder after a marker, so a cd carries over to the next command.
    val script = prepareInteractiveShellCommand(command) + "\n__status=\$?; printf '\\n%s%s' '$CWD_MARKER' \"\$(pwd)\"; exit \$__status"
    // The script saves the command's status, prints a newline, the marker and pwd, then exits with
    // that status, so exitCode is the command's own.
    val process = installer.process(runtime.proot, runtime.rootfs, workspace, emptyMap(), listOf("/usr/bin/bash", "-c", script), cwd)
    // The process and project id are stored so input and interrupts can reach this command.
    projectTerminalProcess = process
    projectTerminalProjectId = projectId
    val exitCode = process.waitFor()
    val text = sanitizeTerminalOutput(process.outputFile.readText())
    process.outputFile.delete()
    // Example: "hi\n__pocketdev_cwd__:/workspace/app" gives output "hi" and folder
    // "/workspace/app". Without a marker, all the text is output and the folder stays as it was.
    return ProjectTerminalResult(text.substringBeforeLast(CWD_MARKER).trim(), exitCode, text.substringAfterLast(CWD_MARKER, "").trim().ifBlank { cwd })
}

internal fun MainViewModel.saveProjectTerminal(projectId: String, cwd: String, lines: List<TerminalOutputLine>) {
    // Keeps the last 100 entries in the JSON layout that loadProjectTerminal reads back.
    val entries = lines.takeLast(100).map { JSONObject().put("command", it.command).put("output", it.output).put("exitCode", it.exitCode) }
    terminalHistoryFile(projectId).apply { parentFile?.mkdirs() }.writeText(JSONObject().put("cwd", cwd).put("lines", JSONArray(entries)).toString())
}

/**
 * One JSON file per project id.
 */
internal fun MainViewModel.terminalHistoryFile(projectId: String): File = File(getApplication<Application>().filesDir, "terminal-history/$projectId.json")

internal fun MainViewModel.refreshDeveloperDiagnostics() {
    // elapsedRealtime is monotonic, so changing the wall clock does not affect the one-second
    // limit.
    val now = SystemClock.elapsedRealtime()
    // Refreshes closer than a second apart are skipped; resetting the time forces one.
    if (lastDiagnosticsRefreshAtElapsedMillis != 0L && now - lastDiagnosticsRefreshAtElapsedMillis < 1_000L) return
    lastDiagnosticsRefreshAtElapsedMillis = now
    // The diagnostics are marked as loading until the new object replaces them.
    _state.update { it.copy(developerDiagnostics = it.developerDiagnostics.copy(loading = true)) }
    viewModelScope.launch {
        // This snapshot is used to size the terminal buffer.
        val state = _state.value
        val diagnostics = withContext(Dispatchers.IO) {
            val heap = Runtime.getRuntime()
            // Exited processes are dropped from the installer's list. The last of them becomes
            // recentExit, or the previous value is kept.
            val exited = installer.processes.filterNot(Process::isAlive)
            installer.processes.removeAll(exited.toSet())
            // Reads the "Pss: N kB" line and converts N to bytes. Any failure gives 0.
            val pss = runCatching { File("/proc/self/smaps_rollup").readLines().first { it.startsWith("Pss:") }.split(Regex("\\s+"))[1].toLong() * 1024 }
            DeveloperDiagnostics(
                appPssBytes = pss.getOrDefault(0L),
                javaHeapBytes = heap.totalMemory() - heap.freeMemory(),
                javaHeapMaxBytes = heap.maxMemory(),
                activeProcesses = installer.processes.map { p -> "${p.pid()} " + ProcessHandle.of(p.pid()).flatMap { it.info().commandLine() }.orElse("").take(120) },
                terminalBufferBytes = (state.localTerminalLines.sumOf { it.command.length + it.output.length } + state.localTerminalLiveOutput.length) * 2L,
                runtimeCacheBytes = installer.cacheDir.walkBottomUp().filter(File::isFile).sumOf(File::length),
                recentExit = exited.lastOrNull()?.let { "${it.pid()}: " + str(R.string.vm_process_exited_code, it.exitValue()) } ?: state.developerDiagnostics.recentExit,
                refreshedAtMillis = System.currentTimeMillis(),
            )
        }
        // The new diagnostics replace the old ones whole.
        _state.update { it.copy(developerDiagnostics = diagnostics) }
    }
}

internal fun MainViewModel.clearDeveloperRuntimeCache() {
    // The cache is refused while any runtime process lives or an install runs.
    if (installer.processes.any(Process::isAlive) || _state.value.installDetail != null) {
        _state.update { it.copy(message = str(R.string.diagnostics_cache_busy)) }
        return
    }
    viewModelScope.launch {
        withContext(Dispatchers.IO) { installer.cacheDir.deleteRecursively() }
        // This runs after the cache folder is deleted on IO.
        resetDeveloperRuntimeCache()
    }
}

/** Ends the runtime processes of no running job: neither terminal's command, and none while a task, build, clone or install runs. */
internal fun MainViewModel.stopInactiveDeveloperProcesses() {
    val state = _state.value
    // While a job is busy nothing is stopped, but the message, with 0, and the refresh still
    // follow.
    val busy = state.isRunning || state.androidBuildRunning || state.gitCloneRunning || state.installDetail != null || state.agentUpdateMessage != null
    val running = setOfNotNull(terminalProcess, projectTerminalProcess)
    // Both terminals' processes are spared.
    val inactive = if (busy) emptyList() else installer.processes.filter { it.isAlive && it !in running }
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            inactive.forEach { process ->
                ProcessHandle.of(process.pid()).ifPresent { handle -> handle.descendants().forEach(ProcessHandle::destroy) }
                process.destroy()
                withTimeoutOrNull(2_000) { waitForProcessExit(process) }
            }
        }
        _state.update { it.copy(message = str(R.string.diagnostics_inactive_stopped, inactive.size)) }
        // Resetting the time lets the refresh pass the one-second limit.
        lastDiagnosticsRefreshAtElapsedMillis = 0L
        refreshDeveloperDiagnostics()
    }
}
