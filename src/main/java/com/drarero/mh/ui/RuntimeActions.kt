package com.drarero.mh.ui

import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack
import java.io.File

internal fun MainViewModel.installAgent(kind: AgentKind): Unit = TODO("[runtime]")
internal fun MainViewModel.updateAgent(kind: AgentKind): Unit = TODO("[runtime]")
internal fun MainViewModel.checkAgentUpdates(): Unit = TODO("[runtime]")
internal fun MainViewModel.selectAgent(kind: AgentKind): Unit = TODO("[runtime]")
internal fun MainViewModel.installDevStack(stack: DevStack): Unit = TODO("[runtime]")
internal fun MainViewModel.removeDevStack(stack: DevStack): Unit = TODO("[runtime]")
internal fun MainViewModel.runTerminalCommand(command: String): Unit = TODO("[runtime]")
internal fun MainViewModel.sendTerminalInput(input: String): Unit = TODO("[runtime]")
internal fun MainViewModel.interruptTerminalCommand(): Unit = TODO("[runtime]")
internal fun MainViewModel.clearTerminal(): Unit = TODO("[runtime]")
internal fun MainViewModel.prepareInteractiveShellCommand(command: String): String = TODO("[runtime]")
internal fun MainViewModel.shouldAutoConfirmPackageCommand(command: String, output: String): Boolean = TODO("[runtime]")
internal fun MainViewModel.runProjectTerminalProcess(projectId: String, command: String, cwd: String): ProjectTerminalResult = TODO("[runtime]")
internal fun MainViewModel.saveProjectTerminal(projectId: String, cwd: String, lines: List<TerminalOutputLine>): Unit = TODO("[runtime]")
internal fun MainViewModel.terminalHistoryFile(projectId: String): File = TODO("[runtime]")
internal fun MainViewModel.refreshDeveloperDiagnostics(): Unit = TODO("[runtime]")
internal fun MainViewModel.clearDeveloperRuntimeCache(): Unit = TODO("[runtime]")
internal fun MainViewModel.stopInactiveDeveloperProcesses(): Unit = TODO("[runtime]")
