/*
 * Drives the whole Android project flow through a real MainActivity and its view model. It covers
 * creating a project from a template, installing the Android stack from a local release server,
 * building, reading issues, cancelling, fixing health checks in the Compose UI, and
 * install-and-run. Tests act through view-model functions and then poll state with awaitCondition
 * until a running flag drops or an expected value appears. Each test gets a fresh activity and
 * server, and the server is closed after it.
 */
package com.drarero.mh

import android.content.ComponentName
import com.drarero.mh.model.AndroidTemplate
import com.drarero.mh.model.DevStack
import com.drarero.mh.runtime.AndroidBuildPhase
import com.drarero.mh.runtime.AndroidBuildStage
import com.drarero.mh.ui.AppUiState
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.buildAndroidApk
import com.drarero.mh.ui.cancelAndroidBuild
import com.drarero.mh.ui.createAndroidProject
import com.drarero.mh.ui.fixAndroidHealthCheck
import com.drarero.mh.ui.installAndRunAndroidApk
import com.drarero.mh.ui.openAndroidSource
import com.drarero.mh.ui.openProject
import com.drarero.mh.ui.refreshAndroidApkInfo
import com.drarero.mh.ui.workspaceDir
import java.io.File
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.runComposeUiTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AndroidProjectTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val model = activity.viewModel
    private val server = ReleaseServer.start()
    private val state get() = model.state.value

    @After
    fun stop() = server.close()

    /** A new project from the template, with the Android tools installed; returns its workspace. */
    private fun androidProject(template: AndroidTemplate = AndroidTemplate.COMPOSE): File {
        model.createAndroidProject("Hello Droid", template)
        server.installStacks(model, DevStack.ANDROID)
        return model.workspaceDir(state.activeProject!!)
    }

    /** Builds, calling onProgress while it runs, and returns the state it ends in. */
    private fun build(onProgress: (AppUiState) -> Unit = {}): AppUiState {
        model.buildAndroidApk()
        // onProgress sees each polled state, so callers can record stages or act during the build;
        // polling ends once androidBuildRunning is false.
        awaitCondition { onProgress(state); !state.androidBuildRunning }
        return state
    }

    @Test
    fun templateBuildsToApkWithStagesAndDuration() {
        androidProject(AndroidTemplate.XML)
        val stages = mutableSetOf<AndroidBuildStage>()
        val built = build { it.androidBuildProgressStage?.let(stages::add) }
        assertEquals(AndroidBuildPhase.SUCCEEDED, built.androidBuildProgressPhase)
        // Only the AndroidBuildStage entries at indices 1 through 4 must have been seen; the
        // failure message lists the stages that were seen.
        assertTrue(stages.toString(), stages.containsAll(AndroidBuildStage.entries.subList(1, 5)))
        assertEquals(File(built.androidLastBuiltApkPath!!).length(), built.androidLastBuiltApkSizeBytes)
        assertEquals(1, built.androidBuildRecentDurationsMillis.size)
        // A fresh view model that reopens the project must restore the same duration history and
        // the succeeded phase.
        val reopened = MainViewModel(activity.application).apply { openProject(built.activeProject!!); refreshAndroidApkInfo() }
        assertEquals(built.androidBuildRecentDurationsMillis, reopened.state.value.androidBuildRecentDurationsMillis)
        assertEquals(AndroidBuildPhase.SUCCEEDED, reopened.state.value.androidBuildProgressPhase)
        // Creating another project resets the phase to IDLE and clears the installation message.
        model.createAndroidProject("Tide Clock", AndroidTemplate.COMPOSE)
        assertEquals(AndroidBuildPhase.IDLE to null, state.androidBuildProgressPhase to state.androidBuildInstallationMessage)
    }

    @Test
    fun unbalancedBraceFailsWithOneIssueThatOpensTheFile() {
        val source = androidProject().walk().first { it.name == "MainActivity.kt" }
        val lines = source.readLines().size
        // Appending a stray brace puts the error on the new last line, so the expected line is the
        // old line count plus one.
        source.appendText("}\n")
        val issue = build().androidBuildIssues.single()
        assertEquals(AndroidBuildPhase.FAILED, state.androidBuildProgressPhase)
        assertEquals(source.relativeTo(model.workspaceDir(state.activeProject!!)).path to lines + 1, issue.filePath to issue.line)
        assertEquals("Unexpected '}'", issue.detail)
        model.openAndroidSource(issue.filePath, issue.line)
        // Opening is asynchronous: the test waits until the loaded content shows the appended
        // brace, then checks that the editor targets the issue line.
        awaitCondition { state.openedFile?.content?.endsWith("}\n}\n") == true }
        assertEquals(issue.line, state.openedFile?.targetLine)
    }

    @Test
    fun cancelDuringBuildEndsCancelled() {
        androidProject()
        // Cancelling once the RESOURCES stage is seen must end in CANCELLED and leave no built APK
        // path.
        val ended = build { if (it.androidBuildProgressStage == AndroidBuildStage.RESOURCES) model.cancelAndroidBuild() }
        assertEquals(AndroidBuildPhase.CANCELLED, ended.androidBuildProgressPhase)
        assertEquals(null, ended.androidLastBuiltApkPath)
    }

    @Test
    fun healthChecksOfferTheToolsFixThenPass() = runComposeUiTest {
        setContent { activity.content!!() }
        model.createAndroidProject("Hello Droid", AndroidTemplate.COMPOSE)
        onNode(hasText("Android") and hasClickAction()).performClick()
        awaitCondition { waitForIdle(); state.androidHealthChecks.isNotEmpty() }
        val tools = state.androidHealthChecks.first { it.id == "tools" }
        // Before anything is installed, the tools check fails and offers a fix labelled Install
        // Android tools.
        assertEquals(false to "Install Android tools", tools.ok to tools.fixLabel)
        // Runtime downloads are pointed at the local server before the fix is pressed.
        model.preferences.runtimeReleaseBaseUrl = server.baseUrl
        // The tools row is scrolled into view by its key before its button is clicked.
        onNode(hasScrollToKeyAction()).performScrollToKey("tools")
        onAllNodesWithText("Install Android tools")[0].performClick()
        awaitCondition { waitForIdle(); state.androidHealthChecks.filter { it.id in setOf("tools", "sdk") }.all { it.ok } }
        val apk = state.androidHealthChecks.first { it.id == "apk" }
        assertEquals(false, apk.ok)
        // The wait for the build to stop shows that this fix runs a build; the apk check must pass
        // afterward.
        model.fixAndroidHealthCheck(apk)
        awaitCondition { waitForIdle(); !state.androidBuildRunning && state.androidHealthChecks.first { it.id == "apk" }.ok }
    }

    @Test
    fun installAndRunReachTheDevice() {
        androidProject()
        build()
        model.installAndRunAndroidApk()
        awaitCondition { !state.androidBuildRunning && state.androidLogLines.isNotEmpty() }
        assertEquals("App installed and launched", state.androidBuildInstallationMessage)
        // Robolectric records started activities instead of showing them, and the next one must be
        // the template's main activity.
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(ComponentName("com.example.hellodroid", "com.example.hellodroid.MainActivity"), started.component)
        // The log must include the package manager's install line for the template package.
        assertTrue(state.androidLogLines.any { "Installed package com.example.hellodroid" in it.text })
    }
}
