package com.drarero.mh.ui

import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack
import com.drarero.mh.model.ChangeItem
import com.drarero.mh.model.Project
import com.drarero.mh.network.GitHubRepository
import com.drarero.mh.model.ProjectChat
import com.drarero.mh.runtime.AgentUpdateInfo
import com.drarero.mh.model.WorkspaceEntry
import com.drarero.mh.runtime.AndroidBuildIssue
import com.drarero.mh.runtime.AndroidBuildPhase
import com.drarero.mh.runtime.AndroidBuildStage
import com.drarero.mh.runtime.AndroidHealthCheck
import com.drarero.mh.runtime.AndroidLogLine
import com.drarero.mh.runtime.AntigravityAuthState
import com.drarero.mh.ui.theme.AppThemeMode

/** Everything the screen shows; MainViewModel is the only writer. */
data class AppUiState(
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val language: String = "",
    val status: String? = null,
    val message: String? = null,
    val projects: List<Project> = emptyList(),
    val activeProject: Project? = null,
    val isRunning: Boolean = false,
    val gitCloneRunning: Boolean = false,
    val installDetail: String? = null,
    val installProgress: String? = null,
    val installProgressFraction: Float = 0f,
    val installProgressBytes: Pair<Long, Long>? = null,
    val installSpeedBytesPerSec: Long? = null,
    val agentUpdateMessage: String? = null,
    val agentUpdateFraction: Float = 0f,
    val agentUpdateIndeterminate: Boolean = false,
    val agentUpdateDownloadedBytes: Long? = null,
    val agentUpdateTotalBytes: Long? = null,
    val agentUpdateBytesPerSecond: Long? = null,
    val localTerminalLines: List<TerminalOutputLine> = emptyList(),
    val terminalCwd: String = "/workspace",
    val localTerminalLiveOutput: String = "",
    val localTerminalIsLive: Boolean = false,
    val projectTerminalRunning: Boolean = false,
    val antigravityModel: String? = null,
    val androidBuildRunning: Boolean = false,
    val androidBuildInstallationMessage: String? = null,
    val androidBuildProgressPhase: AndroidBuildPhase = AndroidBuildPhase.IDLE,
    val androidBuildProgressStage: AndroidBuildStage? = null,
    val androidBuildProgressLastEventAtMillis: Long? = null,
    val androidBuildRecentLogLines: List<String> = emptyList(),
    val androidLastBuiltApkPath: String? = null,
    val androidLastBuiltApkSizeBytes: Long? = null,
    val androidBuildRecentDurationsMillis: List<Long> = emptyList(),
    val zipImportRunning: Boolean = false,
    /** Loaded rows of the active project's tree, in display order. */
    val files: List<WorkspaceEntry> = emptyList(),
    val openedFile: OpenedFileState? = null,
    /** Installed agents with their bundle versions. */
    val installedAgents: Map<AgentKind, String> = emptyMap(),
    val activeAgent: AgentKind = AgentKind.CLAUDE,
    val agentUpdates: List<AgentUpdateInfo> = emptyList(),
    val installedStacks: Set<DevStack> = emptySet(),
    val developerDiagnostics: DeveloperDiagnostics = DeveloperDiagnostics(),
    val updateManifestUrlOverride: String? = null,
    val appUpdate: AppUpdateInfo? = null,
    val appUpdateFraction: Float? = null,
    val appUpdateStatus: String? = null,
    val androidBuildIssues: List<AndroidBuildIssue> = emptyList(),
    val androidHealthChecks: List<AndroidHealthCheck> = emptyList(),
    val androidLogLines: List<AndroidLogLine> = emptyList(),
    val gitHubAuthStatus: GitHubAuthStatus = GitHubAuthStatus.DISCONNECTED,
    val gitHubUserCode: String? = null,
    val gitHubVerificationUrl: String? = null,
    val gitHubAccount: String? = null,
    val gitHubRepositories: List<GitHubRepository> = emptyList(),
    val gitHubMessage: String? = null,
    val changes: List<ChangeItem> = emptyList(),
    /** The open project's chats, newest first. */
    val chats: List<ProjectChat> = emptyList(),
    val activeChatId: String? = null,
    val chatRunning: Boolean = false,
    /** What the agent asks to do, while it waits for an answer. */
    val permissionRequest: String? = null,
    val antigravityAuth: AntigravityAuthState = AntigravityAuthState(),
    val antigravityModels: List<String> = emptyList(),
    val antigravityEffort: String = "medium",
)
