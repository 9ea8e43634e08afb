/*
 * Creates, builds, installs and inspects an Android project that lives in the app's workspace and
 * builds inside the developer runtime. Every function reads and writes the shared _state flow. A
 * build stores its process in androidBuildProcess and watches androidBuildCancelled, which lets
 * cancelAndroidBuild reach the running Gradle. A finished build can lead into
 * installAndRunAndroidApk, whose broadcast receiver reports back through onAndroidInstallStatus
 * and ends by reading logcat. Each project's last build is kept in preferences under
 * android_build_<id>: saveAndroidBuildRecord writes it, and loadAndroidBuildRecord and
 * refreshAndroidApkInfo read it back.
 */
package com.drarero.mh.ui

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.model.AndroidTemplate
import com.drarero.mh.model.DevStack
import com.drarero.mh.model.Project
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.runtime.AndroidBuildPhase
import com.drarero.mh.runtime.AndroidBuildStage
import com.drarero.mh.runtime.AndroidHealthCheck
import com.drarero.mh.runtime.NativeSpawnProcess
import com.drarero.mh.runtime.androidBuildStageOf
import com.drarero.mh.runtime.parseAndroidBuildIssues
import com.drarero.mh.runtime.parseAndroidLogLine
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The path is relative to the project's Gradle root. The build, the installer, the health check
 * and the APK info all look at this same file.
 */
private const val APK_PATH = "app/build/outputs/apk/debug/app-debug.apk"
/**
 * The installer's PendingIntent is sent with this action, and the receiver registered in
 * installAndRunAndroidApk filters on it alone.
 */
private const val INSTALL_STATUS_ACTION = "com.drarero.mh.ANDROID_INSTALL_STATUS"
/**
 * Only this many of the newest build lines stay in state for the dashboard; older ones are dropped
 * with takeLast.
 */
private const val RECENT_LOG_LINES = 40
private const val LOGCAT_LINES = 200
/**
 * This is 1 GiB (1024 × 1024 × 1024 bytes); the storage health check passes at or above it.
 */
private const val MIN_FREE_BYTES = 1024L * 1024 * 1024

/**
 * Returns null when no project is active or it is not ANDROID, so every action below returns
 * early.
 */
private fun MainViewModel.androidProject(): Project? = _state.value.activeProject?.takeIf { it.kind == ProjectKind.ANDROID }

/** The project's Gradle root on this side, and as the runtime sees it. */
private fun MainViewModel.androidRoot(project: Project) = File(workspaceDir(project), project.folderPath)
/**
 * The project folder as seen inside the runtime, under /workspace. trimEnd drops any trailing
 * slash from the joined path.
 */
private fun guestRoot(project: Project) = "/workspace/${project.folderPath}".trimEnd('/')

/**
 * The tools count as installed when the installer reports any version for the ANDROID bundle.
 */
private fun MainViewModel.androidToolsInstalled() = installer.installedVersion(DevStack.ANDROID.bundleId) != null

/** Writes the template's files into a new project's workspace and opens it. */
internal fun MainViewModel.createAndroidProject(name: String, template: AndroidTemplate) {
    val trimmed = name.trim()
    if (!isValidName(trimmed)) return _state.update { it.copy(message = str(R.string.fm_invalid_name)) }
    // The slug is derived from the trimmed name. uniqueSlug supplies it, and it names the
    // project's folder.
    val slug = uniqueSlug(trimmed)
    val project = Project(UUID.randomUUID().toString(), trimmed, str(template.titleRes), slug = slug, kind = ProjectKind.ANDROID)
    // Only letters and digits of the slug are kept, and a leading digit gets an "app" prefix,
    // because a package segment must start with a letter. For example, "my-app" becomes
    // com.example.myapp and "2048" becomes com.example.app2048.
    val packageName = "com.example." + slug.filter(Char::isLetterOrDigit).let { if (it.first().isLetter()) it else "app$it" }
    // All template files are written inside one runCatching, so any write error stops creation
    // before the project is added.
    val written = runCatching {
        template.files(trimmed, packageName).forEach { (path, text) -> File(workspaceDir(project), path).apply { parentFile?.mkdirs() }.writeText(text) }
    }
    if (written.isFailure) return _state.update { it.copy(message = str(R.string.an_could_not_create_android_project)) }
    // The project is added even without the Android tools; the message below then tells the user
    // to install them.
    addProject(project)
    if (!androidToolsInstalled()) _state.update { it.copy(message = str(R.string.an_android_project_created_install_tools)) }
}

/** Runs `gradle assembleDebug` in the runtime; the stages follow its output and the APK it leaves ends the build. */
internal fun MainViewModel.buildAndroidApk(installAndRun: Boolean = false) {
    val project = androidProject() ?: return _state.update { it.copy(message = str(R.string.vm_no_android_project)) }
    // Only one build or install runs at a time. installAndRunAndroidApk also sets
    // androidBuildRunning.
    if (_state.value.androidBuildRunning) return
    if (!androidToolsInstalled()) return _state.update { it.copy(message = str(R.string.vm_android_tools_missing)) }
    val startedAt = System.currentTimeMillis()
    // Cleared here so a cancel from an earlier build does not mark this one cancelled.
    androidBuildCancelled = false
    // Resets the progress for a new run and drops the previous run's log, issues and install
    // message.
    _state.update {
        it.copy(
            androidBuildRunning = true, androidBuildProgressPhase = AndroidBuildPhase.RUNNING, androidBuildProgressStage = AndroidBuildStage.PREPARING,
            androidBuildProgressLastEventAtMillis = startedAt, androidBuildRecentLogLines = emptyList(), androidBuildIssues = emptyList(),
            androidBuildInstallationMessage = null, status = str(R.string.vm_building_debug_apk),
        )
    }
    viewModelScope.launch {
        // Holds every sanitized line for parseAndroidBuildIssues; unlike
        // androidBuildRecentLogLines it is not capped.
        val output = mutableListOf<String>()
        // Any exception while starting or following the process becomes exit code -1, with its
        // message added to output, so it ends in the FAILED branch.
        val exit = runCatching {
            withContext(Dispatchers.IO) {
                val runtime = installer.installedRuntime()
                val command = listOf("/usr/bin/bash", "-c", "gradle assembleDebug --console=plain")
                // Runs the command through the runtime's proot and rootfs, with the workspace and
                // the project's guest root.
                val process = installer.process(runtime.proot, runtime.rootfs, workspaceDir(project), emptyMap(), command, guestRoot(project))
                // Published so cancelAndroidBuild can interrupt the process while its output is
                // being followed.
                androidBuildProcess = process
                followOutput(process) { raw ->
                    val line = installer.sanitizeTerminalLine(raw)
                    output += line
                    _state.update { state ->
                        val stage = listOfNotNull(androidBuildStageOf(line), state.androidBuildProgressStage).maxOrNull()
                        state.copy(
                            androidBuildProgressStage = stage, androidBuildProgressLastEventAtMillis = System.currentTimeMillis(),
                            androidBuildRecentLogLines = (state.androidBuildRecentLogLines + line).takeLast(RECENT_LOG_LINES),
                        )
                    }
                }
                // followOutput returns only after the process has exited and the file is drained,
                // so this yields the exit code at once.
                process.waitFor()
            }
        }.getOrElse { output += it.message.orEmpty(); -1 }
        // Cleared before the outcome is decided, so a cancel from here on finds no process.
        androidBuildProcess = null
        // A debug APK counts only with exit code 0. An APK left by an earlier build therefore does
        // not turn a failed run into success.
        val apk = File(androidRoot(project), APK_PATH).takeIf { exit == 0 && it.isFile }
        when {
            // Cancellation is checked first, so a cancelled build reports CANCELLED even if an APK
            // exists.
            androidBuildCancelled -> _state.update {
                it.copy(androidBuildRunning = false, androidBuildProgressPhase = AndroidBuildPhase.CANCELLED, status = str(R.string.an_build_cancelled))
            }
            apk != null -> {
                _state.update { it.copy(androidBuildProgressStage = AndroidBuildStage.FINDING_APK) }
                finishAndroidBuild(project, System.currentTimeMillis(), startedAt, apk, installAndRun, str(R.string.vm_apk_built))
                // Installing starts after finishAndroidBuild has recorded the successful build.
                if (installAndRun) installAndRunAndroidApk()
            }
            else -> _state.update {
                // On failure the issues are parsed from all collected output, with /workspace as
                // the guest prefix.
                it.copy(
                    androidBuildRunning = false, androidBuildProgressPhase = AndroidBuildPhase.FAILED,
                    androidBuildIssues = parseAndroidBuildIssues(output, "/workspace"), status = str(R.string.vm_gradle_build_failed),
                )
            }
        }
        // The record is saved for every outcome, cancelled and failed included, and then the
        // health checks are rerun.
        saveAndroidBuildRecord(project.id)
        refreshAndroidHealth()
    }
}

/** Hands each line the process writes to its output file to onLine, until it exits. */
private fun followOutput(process: NativeSpawnProcess, onLine: (String) -> Unit) {
    // The file is read while the process is still writing it, polling instead of blocking.
    process.outputFile.inputStream().use { input ->
        val buffer = ByteArray(8192)
        val line = ByteArrayOutputStream()
        while (true) {
            // isAlive is sampled before draining, so after the process exits one more full drain
            // runs and no trailing output is lost.
            val exited = !process.isAlive
            while (true) {
                // At the current end of the file read gives -1, which ends this drain; the outer
                // loop polls again because the file may still grow.
                val read = input.read(buffer)
                if (read <= 0) break
                for (i in 0 until read) {
                    // Bytes are collected until a newline and decoded as UTF-8 only once the line
                    // is whole, so a multibyte character split across two reads stays intact.
                    if (buffer[i] == '\n'.code.toByte()) onLine(line.toString("UTF-8")).also { line.reset() } else line.write(buffer[i].toInt())
                }
            }
            if (exited) break
            Thread.sleep(50)
        }
        // A final line without a trailing newline is still delivered.
        if (line.size() > 0) onLine(line.toString("UTF-8"))
    }
}

/** Sends Gradle Ctrl+C; the build then ends CANCELLED. It is killed when it has not stopped within five seconds. */
internal fun MainViewModel.cancelAndroidBuild() {
    // Returns when there is no process, that is, no build is running or its process has already
    // finished.
    val process = androidBuildProcess ?: return
    // Set before the interrupt so the build coroutine sees it as soon as the process ends.
    androidBuildCancelled = true
    _state.update { it.copy(status = str(R.string.an_stopping_gradle)) }
    process.interrupt()
    // Waits up to five seconds off the main thread, then force-kills the process.
    viewModelScope.launch(Dispatchers.IO) { if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly() }
}

/** Keeps the project's last build (phase, time, APK, recent durations) in preferences. */
internal fun MainViewModel.saveAndroidBuildRecord(projectId: String) {
    val state = _state.value
    // completedAt is the time of the last build event, which is the last output line or the end of
    // the build.
    val record = JSONObject()
        .put("phase", state.androidBuildProgressPhase.name)
        .put("completedAt", state.androidBuildProgressLastEventAtMillis)
        .put("apkPath", state.androidLastBuiltApkPath)
        .put("apkSize", state.androidLastBuiltApkSizeBytes)
        .put("durations", JSONArray(state.androidBuildRecentDurationsMillis))
    // Stored under a key per project id; apply writes in the background.
    preferences.prefs.edit().putString("android_build_$projectId", record.toString()).apply()
}

/** The project's last build from its saved record, else not built; no other project's stage, issues or log stay. */
internal fun MainViewModel.loadAndroidBuildRecord(projectId: String) {
    val record = preferences.prefs.getString("android_build_$projectId", null)?.let(::JSONObject)
    // Without a saved record the phase is IDLE.
    val phase = record?.let { AndroidBuildPhase.valueOf(it.getString("phase")) } ?: AndroidBuildPhase.IDLE
    _state.update {
        it.copy(
            androidBuildProgressPhase = phase, androidBuildProgressStage = AndroidBuildStage.COMPLETE.takeIf { phase == AndroidBuildPhase.SUCCEEDED },
            androidBuildProgressLastEventAtMillis = record?.optLong("completedAt"), androidBuildInstallationMessage = null,
            androidBuildRecentLogLines = emptyList(), androidBuildIssues = emptyList(), androidLogLines = emptyList(),
        )
    }
}

/** The active project's APK as it is on disk, and its recent build durations from the saved record. */
internal fun MainViewModel.refreshAndroidApkInfo() {
    val project = androidProject() ?: return
    // Returns an empty list when there is no record or no durations array.
    val durations = preferences.prefs.getString("android_build_${project.id}", null)
        ?.let { JSONObject(it).optJSONArray("durations") }?.let { array -> List(array.length(), array::getLong) }.orEmpty()
    // APK path and size come from disk, not from the record, so they are null once the file is
    // gone.
    val apk = File(androidRoot(project), APK_PATH).takeIf(File::isFile)
    _state.update { it.copy(androidLastBuiltApkPath = apk?.absolutePath, androidLastBuiltApkSizeBytes = apk?.length(), androidBuildRecentDurationsMillis = durations) }
}

internal fun MainViewModel.refreshAndroidHealth() {
    val project = androidProject() ?: return
    viewModelScope.launch {
        // Runs on IO because the checks read files and walk the whole source tree.
        val checks = withContext(Dispatchers.IO) { androidHealthChecks(project) }
        _state.update { it.copy(androidHealthChecks = checks) }
    }
}

private fun MainViewModel.androidHealthChecks(project: Project): List<AndroidHealthCheck> {
    val root = androidRoot(project)
    val app = getApplication<Application>()
    val tools = androidToolsInstalled()
    val installTools = str(R.string.install_android_tools)
    // app/build.gradle.kts is tried before app/build.gradle.
    val gradleFile = listOf("app/build.gradle.kts", "app/build.gradle").map { File(root, it) }.firstOrNull(File::isFile)
    val projectOk = gradleFile != null && (File(root, "settings.gradle.kts").isFile || File(root, "settings.gradle").isFile)
    // Reads the first compileSdk number from the Gradle file. For example, "compileSdk = 34" and
    // "compileSdk 34" both give "34".
    val compileSdk = gradleFile?.readText()?.let { Regex("""compileSdk\s*=?\s*(\d+)""").find(it)?.groupValues?.get(1) }
    // Passes only with the tools installed, a parsed level, and a platform directory such as
    // opt/android-sdk/platforms/android-34 in the rootfs.
    val sdkOk = tools && compileSdk != null && File(installer.installedRuntime().rootfs, "opt/android-sdk/platforms/android-$compileSdk").isDirectory
    val apk = File(root, APK_PATH)
    // The newest change time among the sources and the Gradle file. It is 0 when none exist, which
    // makes any existing APK current.
    val newestSource = (File(root, "app/src").walk().filter(File::isFile) + listOfNotNull(gradleFile)).maxOfOrNull(File::lastModified) ?: 0L
    val free = app.filesDir.usableSpace
    val installsAllowed = app.packageManager.canRequestPackageInstalls()
    // Each check's id is what fixAndroidHealthCheck switches on. Where given, the last argument is
    // the fix button's label; the project check has none.
    return listOf(
        AndroidHealthCheck("project", str(R.string.an_health_project_title), str(if (projectOk) R.string.an_health_project_ok else R.string.an_health_project_missing), projectOk),
        AndroidHealthCheck("tools", str(R.string.an_health_tools_title), str(if (tools) R.string.an_health_tools_ok else R.string.an_health_tools_missing), tools, installTools),
        AndroidHealthCheck(
            "sdk", str(R.string.an_health_sdk_title),
            when {
                compileSdk == null -> str(R.string.an_health_sdk_unknown)
                sdkOk -> str(R.string.an_health_sdk_ok, compileSdk)
                else -> str(R.string.an_health_sdk_missing, compileSdk)
            },
            sdkOk, installTools,
        ),
        AndroidHealthCheck("storage", str(R.string.an_health_storage_title), str(R.string.an_health_storage_detail, formatFileSize(free)), free >= MIN_FREE_BYTES, str(R.string.diagnostics_clear_cache)),
        AndroidHealthCheck(
            "apk", str(R.string.an_health_apk_title),
            str(if (!apk.isFile) R.string.an_health_apk_missing else if (apk.lastModified() < newestSource) R.string.an_health_apk_stale else R.string.an_health_apk_ok),
            apk.isFile && apk.lastModified() >= newestSource, str(R.string.build),
        ),
        AndroidHealthCheck("install", str(R.string.an_health_install_title), str(if (installsAllowed) R.string.an_health_install_ok else R.string.an_health_install_missing), installsAllowed, str(R.string.ws_allow_app_installs)),
    )
}

/**
 * The "project" id has no case, so fixing it does nothing.
 */
internal fun MainViewModel.fixAndroidHealthCheck(check: AndroidHealthCheck) {
    val app = getApplication<Application>()
    when (check.id) {
        "tools", "sdk" -> installDevStack(DevStack.ANDROID)
        "storage" -> clearDeveloperRuntimeCache()
        "apk" -> buildAndroidApk()
        "install" -> app.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Hands the built APK to the phone's package installer; when it reports the app installed, launches it. */
internal fun MainViewModel.installAndRunAndroidApk() {
    val project = androidProject() ?: return
    val apk = File(androidRoot(project), APK_PATH)
    if (!apk.isFile) return _state.update { it.copy(message = str(R.string.an_build_apk_before_install)) }
    val app = getApplication<Application>()
    // Marks work as running so the dashboard swaps its buttons for Cancel; the stage shows
    // INSTALLING.
    _state.update {
        it.copy(androidBuildRunning = true, androidBuildProgressStage = AndroidBuildStage.INSTALLING, androidBuildInstallationMessage = str(R.string.an_installing_apk))
    }
    // Registered on the Application so it outlives the screen. It is unregistered on a final
    // status, or below if the session cannot be started.
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onAndroidInstallStatus(this, intent)
    }
    val filter = IntentFilter(INSTALL_STATUS_ACTION)
    // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED.
    if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else app.registerReceiver(receiver, filter)
    viewModelScope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                val packageInstaller = app.packageManager.packageInstaller
                val sessionId = packageInstaller.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                packageInstaller.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        apk.inputStream().use { it.copyTo(output) }
                        // fsync flushes the written APK before the session is committed.
                        session.fsync(output)
                    }
                    // An explicit package keeps the status broadcast within this app.
                    val status = Intent(INSTALL_STATUS_ACTION).setPackage(app.packageName)
                    // The session id is the request code, so each install gets its own
                    // PendingIntent. FLAG_MUTABLE lets the installer add its status extras.
                    session.commit(PendingIntent.getBroadcast(app, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
                }
            }
        }.onFailure { error ->
            app.unregisterReceiver(receiver)
            // Resets the running flag, since no status broadcast will follow.
            _state.update { it.copy(androidBuildRunning = false, androidBuildInstallationMessage = str(R.string.an_could_not_start_installer), message = error.message) }
        }
    }
}

@Suppress("DEPRECATION")
private fun MainViewModel.onAndroidInstallStatus(receiver: BroadcastReceiver, intent: Intent) {
    val app = getApplication<Application>()
    // A missing status is treated as a failure.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    // The user must confirm the install. The installer's confirmation activity is started, and the
    // receiver stays registered for the next status.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        return
    }
    // Every other status is final.
    app.unregisterReceiver(receiver)
    if (status != PackageInstaller.STATUS_SUCCESS) {
        val reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        // Names the file, here app-debug.apk, together with the installer's message.
        return _state.update { it.copy(androidBuildRunning = false, androidBuildInstallationMessage = str(R.string.vm_install_failed_named, APK_PATH.substringAfterLast('/'), reason)) }
    }
    _state.update { it.copy(androidBuildProgressStage = AndroidBuildStage.LAUNCHING) }
    // Returns null when the installed package has no launcher activity.
    val launch = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)?.let(app.packageManager::getLaunchIntentForPackage)
    launch?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    val message = str(if (launch != null) R.string.an_app_installed_launched else R.string.an_app_installed_no_launcher)
    _state.update { it.copy(androidBuildRunning = false, androidBuildProgressStage = AndroidBuildStage.COMPLETE, androidBuildInstallationMessage = message) }
    // Reads the log once the app is running.
    refreshAndroidLogcat()
}

/** Reads the device's log with `logcat -d` in the runtime. */
internal fun MainViewModel.refreshAndroidLogcat() {
    val project = androidProject() ?: return
    if (!androidToolsInstalled()) return _state.update { it.copy(message = str(R.string.vm_android_tools_missing)) }
    viewModelScope.launch {
        val lines = runCatching {
            withContext(Dispatchers.IO) {
                val runtime = installer.installedRuntime()
                // logcat -d dumps the current log and exits, so waitFor returns once the dump is
                // complete.
                val process = installer.process(runtime.proot, runtime.rootfs, workspaceDir(project), emptyMap(), listOf("/usr/bin/bash", "-c", "logcat -d"), guestRoot(project))
                process.waitFor()
                // Keeps the last LOGCAT_LINES lines, each sanitized and then parsed with
                // /workspace as the guest prefix.
                process.outputFile.readLines().takeLast(LOGCAT_LINES).map { parseAndroidLogLine(installer.sanitizeTerminalLine(it), "/workspace") }
            }
        }.getOrElse { return@launch _state.update { state -> state.copy(message = it.message) } }
        _state.update { it.copy(androidLogLines = lines) }
    }
}

/** Opens a file named by a build issue or log line: a workspace path, or a bare file name found in the project's sources. */
internal fun MainViewModel.openAndroidSource(path: String?, line: Int?) {
    val project = androidProject() ?: return
    path ?: return
    val workspace = workspaceDir(project)
    // The path is first tried relative to the workspace. Otherwise the project is searched for a
    // file with exactly that name, skipping build directories; the first match in walk order wins,
    // and nothing found means nothing opens.
    val file = File(workspace, path).takeIf(File::isFile)
        ?: androidRoot(project).walk().onEnter { it.name != "build" }.firstOrNull { it.isFile && it.name == path } ?: return
    // openWorkspaceFile takes a path relative to the workspace.
    val relative = file.relativeTo(workspace).path
    openWorkspaceFile(relative, line)
}
