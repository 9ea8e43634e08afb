/*
 * Draws the runtime part of Settings from one AppUiState snapshot and sends each button press back
 * to MainViewModel through callback objects remembered per view model. Message and status lines
 * come first, then progress bars for a running install and for an agent update. After them come
 * one row per AgentKind, with a radio to pick the active agent and an install or update button,
 * one row per DevStack that switches between install and uninstall, and a diagnostics block at the
 * end. Install and stack buttons are disabled whenever installDetail is set.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.drarero.mh.R
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack

/** The Settings section for the runtime: agents (install, update, choose), tool stacks and diagnostics. */
@Composable
internal fun RuntimeSettings(viewModel: MainViewModel, state: AppUiState) {
    // Each callback is remembered with the view model as key, so the same object is passed on
    // every recomposition and changes only if the view model does.
    val installAgent = remember(viewModel) { InstallAgentRef(viewModel) }
    val updateAgent = remember(viewModel) { UpdateAgentRef(viewModel) }
    val selectAgent = remember(viewModel) { SelectAgentRef(viewModel) }
    val installStack = remember(viewModel) { InstallDevStackRef(viewModel) }
    val removeStack = remember(viewModel) { RemoveDevStackRef(viewModel) }
    val idle = state.installDetail == null
    Text(stringResource(R.string.settings_runtime), fontWeight = FontWeight.SemiBold)
    listOfNotNull(state.message, state.status).forEach { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary) }
    state.installDetail?.let { Progress(it, state.installProgress, state.installProgressFraction) }
    // An agent update has no detail line, so passing null leaves only its title and bar.
    state.agentUpdateMessage?.let { Progress(it, null, state.agentUpdateFraction) }
    Text(stringResource(R.string.runtime_installed_agents), fontWeight = FontWeight.SemiBold)
    AgentKind.entries.forEach { kind ->
        val version = state.installedAgents[kind]
        val update = state.agentUpdates.firstOrNull { it.kind == kind }
        // The radio is shown for every agent but is enabled only when a version is installed, and
        // it is selected when that agent is the active one.
        Item(stringResource(kind.titleRes), version ?: stringResource(R.string.not_installed), state.activeAgent == kind, version != null, { selectAgent(kind) }) {
            // An installed agent with no entry in agentUpdates falls through both branches and
            // gets no button.
            when {
                version == null -> TextButton(onClick = { installAgent(kind) }, enabled = idle) { Text(stringResource(R.string.agent_install_action)) }
                update != null -> TextButton(onClick = { updateAgent(kind) }) { Text(stringResource(R.string.ws_update) + " " + update.latestVersion) }
            }
        }
    }
    TextButton(onClick = remember(viewModel) { CheckAgentUpdatesRef(viewModel) }) { Text(stringResource(R.string.agent_check_updates)) }
    Text(stringResource(R.string.runtime_setup_choose_tools_title), fontWeight = FontWeight.SemiBold)
    DevStack.entries.forEach { stack ->
        val installed = stack in state.installedStacks
        // Passing null for selected hides the radio, so the empty onSelect is never called.
        Item(stringResource(stack.labelRes), stringResource(stack.descriptionRes), null, true, {}) {
            TextButton(onClick = { if (installed) removeStack(stack) else installStack(stack) }, enabled = idle) {
                Text(stringResource(if (installed) R.string.uninstall else R.string.install))
            }
        }
    }
    Diagnostics(viewModel, state.developerDiagnostics)
}

@Composable
private fun Diagnostics(viewModel: MainViewModel, diagnostics: DeveloperDiagnostics) {
    // Keyed on the view model, the refresh runs once when this block enters composition rather
    // than on each recomposition; later refreshes come from the button.
    LaunchedEffect(viewModel) { viewModel.refreshDeveloperDiagnostics() }
    Text(stringResource(R.string.diagnostics_title), fontWeight = FontWeight.SemiBold)
    listOf(
        R.string.diagnostics_app_memory to formatFileSize(diagnostics.appPssBytes),
        R.string.diagnostics_java_heap to "${formatFileSize(diagnostics.javaHeapBytes)} / ${formatFileSize(diagnostics.javaHeapMaxBytes)}",
        R.string.diagnostics_terminal_buffer to formatFileSize(diagnostics.terminalBufferBytes),
        R.string.diagnostics_runtime_cache to formatFileSize(diagnostics.runtimeCacheBytes),
        R.string.diagnostics_processes to diagnostics.activeProcesses.joinToString("\n").ifEmpty { stringResource(R.string.diagnostics_no_processes) },
        R.string.diagnostics_recent_exit to (diagnostics.recentExit ?: stringResource(R.string.diagnostics_no_recent_exit)),
    ).forEach { (label, value) -> Text("${stringResource(label)}: $value", fontSize = 12.sp) }
    Row {
        TextButton(onClick = remember(viewModel) { RefreshDeveloperDiagnosticsRef(viewModel) }) { Text(stringResource(R.string.diagnostics_refresh)) }
        TextButton(onClick = remember(viewModel) { ClearDeveloperRuntimeCacheRef(viewModel) }) { Text(stringResource(R.string.diagnostics_clear_cache)) }
        TextButton(onClick = remember(viewModel) { StopInactiveDeveloperProcessesRef(viewModel) }) { Text(stringResource(R.string.diagnostics_stop_inactive)) }
    }
}

@Composable
private fun Progress(title: String, detail: String?, fraction: Float) {
    Text(title)
    detail?.let { Text(it, fontSize = 12.sp) }
    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun Item(title: String, subtitle: String, selected: Boolean?, enabled: Boolean, onSelect: () -> Unit, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        selected?.let { RadioButton(selected = it, onClick = onSelect, enabled = enabled) }
        // The weight takes all the width that is left, which pushes the action to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        action()
    }
}
