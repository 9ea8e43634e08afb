package com.drarero.mh

import android.app.Application
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack
import com.drarero.mh.model.Project
import com.drarero.mh.runtime.AgentUpdateInfo
import com.drarero.mh.ui.AppUiState
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.TerminalOutputLine
import com.drarero.mh.ui.checkAgentUpdates
import com.drarero.mh.ui.clearDeveloperRuntimeCache
import com.drarero.mh.ui.clearTerminal
import com.drarero.mh.ui.installAgent
import com.drarero.mh.ui.interruptTerminalCommand
import com.drarero.mh.ui.isNewerVersion
import com.drarero.mh.ui.loadProjectTerminal
import com.drarero.mh.ui.refreshDeveloperDiagnostics
import com.drarero.mh.ui.removeDevStack
import com.drarero.mh.ui.runTerminalCommand
import com.drarero.mh.ui.selectAgent
import com.drarero.mh.ui.sendTerminalInput
import com.drarero.mh.ui.shouldAutoConfirmPackageCommand
import com.drarero.mh.ui.stopInactiveDeveloperProcesses
import com.drarero.mh.ui.updateAgent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val model = MainViewModel(app)
    private val server = ReleaseServer.start()

    @After
    fun stop() = server.close()

    private fun run(command: String): TerminalOutputLine {
        model.runTerminalCommand(command)
        awaitCondition { !model.state.value.localTerminalIsLive }
        return model.state.value.localTerminalLines.last()
    }

    @Test
    fun agentInstallShowsProgressThenUpdatesAndIsChosen() {
        model.preferences.runtimeReleaseBaseUrl = server.baseUrl
        val seen = CopyOnWriteArrayList<AppUiState>()
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { model.state.collect { seen += it } }
        model.installAgent(AgentKind.CLAUDE)
        awaitCondition { model.state.value.installDetail == null }
        watcher.cancel()
        assertTrue(seen.any { it.installProgress == "Downloading Claude Code…" && it.installProgressBytes != null })
        assertEquals("Claude Code 1.0.0 is ready" to 1f, model.state.value.let { it.installProgress to it.installProgressFraction })
        assertEquals(mapOf(AgentKind.CLAUDE to "1.0.0"), model.state.value.installedAgents)

        server.publish("claude", "1.1.0")
        model.checkAgentUpdates()
        awaitCondition { model.state.value.agentUpdates.isNotEmpty() }
        assertEquals(listOf(AgentUpdateInfo(AgentKind.CLAUDE, "1.0.0", "1.1.0")), model.state.value.agentUpdates)
        model.updateAgent(AgentKind.CLAUDE)
        awaitCondition { model.state.value.agentUpdates.isEmpty() }
        assertEquals("Claude Code updated to 1.1.0", model.state.value.message)
        assertEquals("1.1.0 (Claude Code)", run("claude --version").output)

        model.selectAgent(AgentKind.DSH)
        assertEquals(AgentKind.DSH, MainViewModel(app).state.value.activeAgent)
    }

    @Test
    fun corruptedBundleIsRefusedAndNothingInstalled() {
        server.corrupt("core")
        model.preferences.runtimeReleaseBaseUrl = server.baseUrl
        model.installAgent(AgentKind.CLAUDE)
        awaitCondition { model.state.value.installDetail == null }
        assertEquals(
            "Could not install Claude Code: The download of Linux runtime does not match the release (size or SHA-256); nothing was installed",
            model.state.value.message,
        )
        assertFalse(model.installer.isInstalled())
        assertTrue(model.installer.rootDir.walk().none(File::isFile) && model.installer.cacheDir.walk().none(File::isFile))
    }

    @Test
    fun linuxTerminalRunsConfirmsTakesInputAndIsInterrupted() {
        assertEquals(TerminalOutputLine("echo hi", "The Linux runtime is not installed yet.", 1), run("echo hi"))
        server.installAgents(model, AgentKind.CLAUDE)
        model.clearTerminal()
        assertTrue(model.state.value.localTerminalLines.isEmpty())
        assertEquals(TerminalOutputLine("echo hi && pwd", "hi\n/workspace", 0), run("echo hi && pwd"))
        assertTrue(run("printf 'Do you want to continue? [Y/n] '; read a; echo \"apt answer: \$a\"").output.endsWith("apt answer: y"))

        model.runTerminalCommand("cat")
        awaitCondition { model.terminalProcess != null }
        model.sendTerminalInput("a line")
        awaitCondition { model.state.value.localTerminalLiveOutput == "a line" }
        model.interruptTerminalCommand()
        awaitCondition { !model.state.value.localTerminalIsLive }
        assertEquals(TerminalOutputLine("cat", "a line", 130), model.state.value.localTerminalLines.last())

        model.runTerminalCommand("sleep 30")
        awaitCondition { runs(model.terminalProcess, "sleep") }
        model.interruptTerminalCommand()
        awaitCondition(5_000) { !model.state.value.localTerminalIsLive }
        assertEquals(TerminalOutputLine("sleep 30", "Process exited with code 130", 130), model.state.value.localTerminalLines.last())
    }

    private fun runs(process: Process?, program: String) = process != null && ProcessHandle.of(process.pid())
        .map { handle -> (listOf(handle) + handle.descendants().toList()).any { it.info().command().orElse("").endsWith("/$program") } }.orElse(false)

    @Test
    fun projectTerminalRunsInWorkspaceKeepsFolderAndHistory() {
        server.installAgents(model, AgentKind.CLAUDE)
        val project = Project(id = "p1", name = "Demo", slug = "demo")
        model._state.update { it.copy(projects = listOf(project), activeProject = project) }
        model.loadProjectTerminal(project.id)
        assertEquals(0, run("mkdir a && cd a").exitCode)
        assertEquals("/workspace/a", model.state.value.terminalCwd)
        assertEquals("/workspace/a", run("pwd").output)
        assertTrue(File(app.filesDir, "workspaces/p1/a").isDirectory)

        model._state.update { it.copy(localTerminalLines = emptyList(), terminalCwd = "/workspace") }
        model.loadProjectTerminal(project.id)
        assertEquals(listOf("mkdir a && cd a", "pwd"), model.state.value.localTerminalLines.map { it.command })
        assertEquals("/workspace/a", model.state.value.terminalCwd)
    }

    @Test
    fun stackInstallsWithItsCheckAndIsRemoved() {
        server.installStacks(model, DevStack.PYTHON)
        assertTrue(model.state.value.installProgress!!.startsWith("Python"))
        assertEquals(setOf(DevStack.PYTHON), model.state.value.installedStacks)
        assertTrue(run("python3 --version").output.startsWith("Python 3"))
        model.removeDevStack(DevStack.PYTHON)
        awaitCondition { model.state.value.installDetail == null }
        assertEquals("Python tools removed", model.state.value.message)
        assertTrue(model.state.value.installedStacks.isEmpty() && !File(model.installer.rootDir, "rootfs/usr/local/bin/python3").exists())
    }

    @Test
    fun diagnosticsRefreshClearCacheAndStopInactive() {
        server.installAgents(model, AgentKind.CLAUDE)
        val runtime = model.installer.installedRuntime()
        val idle = model.installer.process(runtime.proot, runtime.rootfs, app.filesDir, emptyMap(), listOf("sleep", "30"))
        File(model.installer.cacheDir, "old.log").writeText("output")
        awaitCondition { runs(idle, "sleep") }
        model.refreshDeveloperDiagnostics()
        awaitCondition { model.state.value.developerDiagnostics.refreshedAtMillis != null }
        val figures = model.state.value.developerDiagnostics
        assertTrue(figures.appPssBytes > 0 && figures.javaHeapBytes > 0 && figures.runtimeCacheBytes > 0)
        assertTrue(figures.activeProcesses.single().endsWith("sleep 30"))

        model.clearDeveloperRuntimeCache()
        assertEquals("Stop running commands before clearing the cache", model.state.value.message)
        model.stopInactiveDeveloperProcesses()
        awaitCondition { model.state.value.developerDiagnostics.activeProcesses.isEmpty() && !model.state.value.developerDiagnostics.loading }
        assertFalse(idle.isAlive)
        assertEquals("Inactive processes stopped: 1", model.state.value.message)
        model.clearDeveloperRuntimeCache()
        awaitCondition { model.state.value.message == "Runtime cache cleared" && !model.state.value.developerDiagnostics.loading }
        assertEquals(0L, model.state.value.developerDiagnostics.runtimeCacheBytes)
    }

    @Test
    fun packagePromptsAndVersionOrder() {
        assertTrue(model.shouldAutoConfirmPackageCommand("sudo apt-get install git", "Do you want to continue? [Y/n] "))
        assertFalse(model.shouldAutoConfirmPackageCommand("apt install git", "Reading package lists..."))
        assertFalse(model.shouldAutoConfirmPackageCommand("./configure", "Overwrite? [Y/n]"))
        assertFalse(model.shouldAutoConfirmPackageCommand("apt remove git", "Really? [y/N]"))
        assertTrue(isNewerVersion("1.10.0", "1.9.2") && isNewerVersion("2.0", "1.9.9"))
        assertFalse(isNewerVersion("1.0.0", "1.0.0") || isNewerVersion("1.0.0", "1.0.1"))
    }
}
