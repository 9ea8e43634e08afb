/*
 * Shows the terminal screen for either the Linux shell or the active project. State fields are
 * passed as display data, and view-model callbacks, remembered per view model, are passed as
 * actions. With no active project, the title and subtitle switch to the Linux wording.
 */
package com.drarero.mh.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drarero.mh.R

/** The Linux terminal, or the open project's terminal in its workspace. */
@Composable
internal fun TerminalTab(viewModel: MainViewModel, state: AppUiState) {
    val project = state.activeProject
    TerminalScreen(
        lines = state.localTerminalLines,
        sendDirectly = state.localTerminalIsLive,
        onRun = remember(viewModel) { RunTerminalCommandRef(viewModel) },
        onCommandSent = remember(viewModel) { SendTerminalInputRef(viewModel) },
        onInterrupt = remember(viewModel) { InterruptTerminalCommandRef(viewModel) },
        onClear = remember(viewModel) { ClearTerminalRef(viewModel) },
        onToggleTheme = remember(viewModel) { ToggleThemeRef(viewModel) },
        themeMode = state.themeMode,
        title = stringResource(if (project == null) R.string.ws_terminal_linux_title else R.string.workspace_project_terminal),
        subtitle = project?.name ?: stringResource(R.string.ws_terminal_linux_subtitle),
        liveOutput = state.localTerminalLiveOutput,
        workingDirectory = if (project == null) "/workspace" else state.terminalCwd,
    )
}
