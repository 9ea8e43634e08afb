package com.drarero.mh

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.checkAppUpdate
import com.drarero.mh.ui.installAppUpdate
import com.drarero.mh.ui.setDebugUpdateManifestUrl
import com.drarero.mh.ui.updateManifestUrl
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val sessions get() = activity.packageManager.packageInstaller.allSessions

    @Test
    fun updateIsOfferedDownloadedVerifiedAndHandedToInstaller() = ReleaseServer.start().use { server ->
        runComposeUiTest {
            val state = activity.viewModel.state
            setContent { activity.content!!() }
            onNode(hasText("Settings") and hasClickAction()).performClick()
            onNode(hasSetTextAction()).performScrollTo().performTextReplacement(server.appUpdateManifestUrl)
            onNodeWithText("Use and check").performScrollTo().performClick()
            awaitCondition { state.value.appUpdate != null }
            assertEquals(BuildConfig.VERSION_CODE + 1, state.value.appUpdate!!.versionCode)
            onNodeWithText("Update to ${state.value.appUpdate!!.versionName}").performScrollTo().assertExists()
            onNodeWithText("Update").performScrollTo().performClick()
            awaitCondition { state.value.appUpdateFraction == null }
            onNodeWithText("Update verified. Confirm the install in the package installer.").assertExists()
            assertEquals(BuildConfig.APPLICATION_ID, sessions.single().appPackageName)
            assertArrayEquals(server.appUpdateApk, File(activity.cacheDir, "updates/app-update.apk").readBytes())
            onNodeWithText("Reset").performScrollTo().performClick()
            onNodeWithText("Release channel (default)").assertExists()
            assertEquals(BuildConfig.APP_UPDATE_MANIFEST_URL, activity.viewModel.updateManifestUrl())
        }
    }

    @Test
    fun wrongChecksumIsRefusedAndAnOlderReleaseIsNotOffered() {
        val viewModel = MainViewModel(activity.application)
        ReleaseServer.start().use { server ->
            server.publishAppUpdate(wrongChecksum = true)
            viewModel.setDebugUpdateManifestUrl(server.appUpdateManifestUrl)
            awaitCondition { viewModel.state.value.appUpdate != null }
            viewModel.installAppUpdate()
            awaitCondition { viewModel.state.value.appUpdateFraction == null }
            assertEquals("The downloaded update does not match its checksum.", viewModel.state.value.appUpdateStatus)
            assertTrue(sessions.isEmpty())
            server.publishAppUpdate(versionCode = BuildConfig.VERSION_CODE)
            val check = viewModel.checkAppUpdate()
            awaitCondition { check.isCompleted }
            assertNull(viewModel.state.value.appUpdate)
            assertNull(viewModel.state.value.appUpdateStatus)
        }
    }
}
