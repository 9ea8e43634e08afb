/*
 * Shows an Android project's dashboard and the dialog that creates a new one. The tab renders
 * AppUiState: build buttons and progress, recent build output, issues, health checks and the
 * device log. It calls the MainViewModel actions to build, cancel, install, fix a check or refresh
 * a list. Whenever the project or the installed stacks change, the tab refreshes the APK info and
 * health checks, and it keeps the screen on while work runs. Tapping an issue or log line opens
 * its source and then calls onOpenFile.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.R
import com.drarero.mh.model.AndroidTemplate
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.runtime.AndroidBuildPhase

/** The Android project's build, issues, health checks and device log. onOpenFile shows a file that was opened. */
@Composable
internal fun AndroidDashboardTab(viewModel: MainViewModel, state: AppUiState, onOpenFile: () -> Unit) {
    // Shows nothing unless the active project is an Android project.
    val project = state.activeProject?.takeIf { it.kind == ProjectKind.ANDROID } ?: return
    val view = LocalView.current
    val clipboard = LocalClipboardManager.current
    // Reruns when the project changes, or when installed stacks change, since the tools and SDK
    // affect health.
    LaunchedEffect(project.id, state.installedStacks) {
        viewModel.refreshAndroidApkInfo()
        viewModel.refreshAndroidHealth()
    }
    // The effect exists only while work runs; when androidBuildRunning turns false it leaves
    // composition and is disposed.
    if (state.androidBuildRunning) {
        DisposableEffect(view) {
            view.keepScreenOn = true
            KeepScreenOnResult(view)
        }
    }
    // Rebuilt only when the issue list changes; tapping an issue opens its file and line.
    val issues = remember(state.androidBuildIssues) {
        IssueItemContent(state.androidBuildIssues) { viewModel.openAndroidSource(it.filePath, it.line); onOpenFile() }
    }
    val checks = state.androidHealthChecks
    val logLines = state.androidLogLines
    // IDLE, FAILED and CANCELLED have fixed labels. Otherwise the current stage's label is shown,
    // or idle when there is no stage.
    val phaseLabel = when (state.androidBuildProgressPhase) {
        AndroidBuildPhase.IDLE -> R.string.android_stage_idle
        AndroidBuildPhase.FAILED -> R.string.android_stage_failed
        AndroidBuildPhase.CANCELLED -> R.string.android_stage_cancelled
        else -> state.androidBuildProgressStage?.labelRes ?: R.string.android_stage_idle
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(stringResource(R.string.android_dashboard), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(project.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While a build or install runs, Cancel is the only button.
                if (state.androidBuildRunning) {
                    OutlinedButton(onClick = CancelAndroidBuildAction(viewModel)) { Text(stringResource(R.string.cancel)) }
                } else {
                    Button(onClick = { viewModel.buildAndroidApk() }) { Text(stringResource(R.string.build)) }
                    OutlinedButton(onClick = { viewModel.buildAndroidApk(installAndRun = true) }) { Text(stringResource(R.string.build_and_run)) }
                    // Run is offered only when refreshAndroidApkInfo found an APK on disk.
                    if (state.androidLastBuiltApkPath != null) {
                        OutlinedButton(onClick = viewModel::installAndRunAndroidApk) { Text(stringResource(R.string.run)) }
                    }
                }
            }
        }
        item {
            Text(stringResource(phaseLabel), fontWeight = FontWeight.SemiBold)
            // Either message, or both, may be shown.
            listOfNotNull(state.androidBuildInstallationMessage, state.message).forEach { Text(it, fontSize = 12.sp) }
            if (state.androidBuildRecentDurationsMillis.isNotEmpty()) {
                // Averages the saved durations. For example, 30000 and 45000 ms average 37500 ms,
                // shown as 37 seconds; under one second shows as 1.
                val seconds = (state.androidBuildRecentDurationsMillis.average() / 1000).toLong().coerceAtLeast(1)
                Text(stringResource(R.string.android_usually_takes, seconds), fontSize = 12.sp)
            }
            state.androidLastBuiltApkPath?.let { path ->
                Text("${path.substringAfterLast('/')} · ${formatFileSize(state.androidLastBuiltApkSizeBytes ?: 0)}", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
        items(state.androidBuildRecentLogLines.size) { index ->
            Text(state.androidBuildRecentLogLines[index], fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        if (state.androidBuildIssues.isNotEmpty()) {
            item { Text(stringResource(R.string.build_issues), fontWeight = FontWeight.SemiBold) }
            // Each row is drawn by the remembered issue content with this item scope.
            items(state.androidBuildIssues.size) { index -> issues(this, index) }
        }
        item { SectionHeader(stringResource(R.string.project_health), viewModel::refreshAndroidHealth) }
        // Keyed by check id, so rows keep their identity when the checks are refreshed.
        items(checks.size, key = AndroidDashboardItemKey({ it.id }, checks), contentType = AndroidDashboardContentType(AndroidDashboardNullContentType, checks)) { index ->
            AndroidHealthCheckItem(checks, index, clipboard, viewModel::fixAndroidHealthCheck)
        }
        item { SectionHeader(stringResource(R.string.android_logcat_tab), viewModel::refreshAndroidLogcat) }
        // Tapping a log line opens its file, like an issue.
        items(logLines.size) { index ->
            AndroidLogLineItem(logLines, index) { viewModel.openAndroidSource(it.filePath, it.line); onOpenFile() }
        }
    }
}

@Composable
private fun SectionHeader(title: String, onRefresh: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted title fills the row, which pushes the refresh button to the end.
        Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        TextButton(onClick = onRefresh) { Text(stringResource(R.string.refresh)) }
    }
}

/** A button that asks for a name and a template, then creates the Android project. */
@Composable
internal fun NewAndroidProjectButton(viewModel: MainViewModel) {
    var open by remember { mutableStateOf(false) }
    // Name and template outlive closing the dialog, since only open is reset.
    var name by remember { mutableStateOf("") }
    var template by remember { mutableStateOf(AndroidTemplate.COMPOSE) }
    OutlinedButton(onClick = { open = true }) { Text(stringResource(R.string.an_create_project)) }
    // The dialog is composed only while open.
    if (!open) return
    val create = CreateAndroidProjectRef(viewModel)
    AlertDialog(
        onDismissRequest = { open = false },
        title = { Text(stringResource(R.string.an_create_project)) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.ws_project_name)) }, singleLine = true)
                // One row per template; tapping anywhere on the row selects it.
                AndroidTemplate.entries.forEach { entry ->
                    Row(Modifier.fillMaxWidth().clickable { template = entry }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = template == entry, onClick = { template = entry })
                        Column {
                            Text(stringResource(entry.titleRes))
                            Text(stringResource(entry.descriptionRes), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { open = false; create(name, template) }, enabled = name.isNotBlank()) { Text(stringResource(R.string.ws_create)) }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) } },
    )
}
