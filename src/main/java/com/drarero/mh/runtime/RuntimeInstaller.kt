package com.drarero.mh.runtime

import android.content.Context
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack
import java.io.File

private val ANSI_ESCAPE = Regex("""\u001B\[[0-?]*[ -/]*[@-~]|\u001B\][^\u0007]*\u0007|\u001B[()][A-Za-z0-9]""")

/** Installs the Linux runtime, agents and tool stacks from release bundles, and starts commands inside it. */
class RuntimeInstaller(private val context: Context, private val releaseBaseUrl: () -> String) {
    data class InstalledRuntime(val proot: File, val rootfs: File)

    fun isInstalled(): Boolean = TODO("[runtime]")

    fun installedRuntime(): InstalledRuntime = TODO("[runtime]")

    fun process(
        prootPath: File,
        rootfsDir: File,
        workspace: File,
        environment: Map<String, String>,
        commandArgs: List<String>,
        guestCwd: String = "/workspace",
        logFile: File? = null,
    ): Process = TODO("[runtime]")

    suspend fun updateAgent(kind: AgentKind, latestVersion: String, onProgress: suspend (RuntimeInstallProgress) -> Unit): Unit = TODO("[runtime]")

    suspend fun ensureStackInstalled(stack: DevStack, onProgress: suspend (RuntimeInstallProgress) -> Unit): Unit = TODO("[runtime]")

    /** Drops colour codes and control characters so a line of guest output reads as plain text. */
    fun sanitizeTerminalLine(raw: String): String = raw.replace(ANSI_ESCAPE, "").filter { it == '\t' || it.code >= 0x20 }.trimEnd()
}
