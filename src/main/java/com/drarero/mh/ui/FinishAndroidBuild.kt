/*
 * Records the end of an Android build in the view model state in one update, then saves a build
 * record and refreshes the APK details. The stage becomes INSTALLING when installing and running
 * follow, otherwise COMPLETE.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.Project
import com.drarero.mh.runtime.AndroidBuildPhase
import com.drarero.mh.runtime.AndroidBuildStage
import kotlinx.coroutines.flow.update
import java.io.File

internal fun MainViewModel.finishAndroidBuild(project: Project, completedAt: Long, startedAt: Long, apk: File?, shouldInstallAndRun: Boolean, message: String) {
    _state.update {
        // Clamped to at least 1 ms, so a zero or negative clock difference is never stored.
        val durationMillis = (completedAt - startedAt).coerceAtLeast(1L)
        // Only builds that produced an APK add to the history, which keeps the newest five, so
        // [d1..d5] plus d6 becomes [d2..d6].
        val updatedHistory = if (apk != null) {
            (it.androidBuildRecentDurationsMillis + durationMillis).takeLast(5)
        } else {
            it.androidBuildRecentDurationsMillis
        }
        // A null apk clears the stored path and size, and the recent log lines are emptied.
        it.copy(
            androidBuildRunning = shouldInstallAndRun,
            androidBuildInstallationMessage = message,
            androidBuildProgressPhase = AndroidBuildPhase.SUCCEEDED,
            androidBuildProgressStage = if (shouldInstallAndRun) AndroidBuildStage.INSTALLING else AndroidBuildStage.COMPLETE,
            androidBuildProgressLastEventAtMillis = completedAt,
            androidBuildRecentLogLines = emptyList(),
            androidLastBuiltApkPath = apk?.absolutePath,
            androidLastBuiltApkSizeBytes = apk?.length(),
            androidBuildRecentDurationsMillis = updatedHistory,
            status = message
        )
    }
    // Both run after the state update has been applied.
    saveAndroidBuildRecord(project.id)
    refreshAndroidApkInfo()
}
