/*
 * Checks the in-app update flow against a local release server. The view model is pointed at a
 * debug manifest URL, offers a newer version, downloads the APK, checks it against the published
 * checksum and hands it to the package installer. The first test confirms the installer session,
 * the cached APK bytes, and that clearing the override falls back to the built-in manifest URL.
 * The second walks one view model through three publications in turn, each replacing the last: a
 * bad checksum, an unparseable APK and a release no newer than the app.
 */
package com.drarero.mh

import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.checkAppUpdate
import com.drarero.mh.ui.clearDebugUpdateManifestUrl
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

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A getter, so every read sees the installer's current sessions.
     */
    private val sessions get() = activity.packageManager.packageInstaller.allSessions

    @Test
    fun updateIsOfferedDownloadedVerifiedAndHandedToInstaller() = ReleaseServer.start().use { server ->
        val viewModel = activity.viewModel
        // Setting the override starts a check by itself; the next line waits for the offer without
        // calling checkAppUpdate.
        viewModel.setDebugUpdateManifestUrl(server.appUpdateManifestUrl)
        awaitCondition { viewModel.state.value.appUpdate != null }
        assertEquals(BuildConfig.VERSION_CODE + 1, viewModel.state.value.appUpdate!!.versionCode)
        viewModel.installAppUpdate()
        // A null fraction marks the end of the download and hand-off, whether it succeeded or
        // failed.
        awaitCondition { viewModel.state.value.appUpdateFraction == null }
        assertEquals("Update verified. Confirm the install in the package installer.", viewModel.state.value.appUpdateStatus)
        assertEquals(BuildConfig.APPLICATION_ID, sessions.single().appPackageName)
        // The package now reports a version one above the build's, showing the installer took the
        // APK.
        assertEquals(BuildConfig.VERSION_CODE + 1L, activity.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, 0).longVersionCode)
        assertArrayEquals(server.appUpdateApk, File(activity.cacheDir, "updates/app-update.apk").readBytes())
        viewModel.clearDebugUpdateManifestUrl()
        assertEquals(BuildConfig.APP_UPDATE_MANIFEST_URL, viewModel.updateManifestUrl())
        // A fresh view model sees no stored override, so clearing also removed it from storage.
        assertNull(MainViewModel(activity.application).state.value.updateManifestUrlOverride)
    }

    @Test
    fun wrongChecksumIsRefusedInstallerFailureStaysAndAnOlderReleaseIsNotOffered() {
        val viewModel = MainViewModel(activity.application)
        ReleaseServer.start().use { server ->
            server.publishAppUpdate(wrongChecksum = true)
            viewModel.setDebugUpdateManifestUrl(server.appUpdateManifestUrl)
            awaitCondition { viewModel.state.value.appUpdate != null }
            viewModel.installAppUpdate()
            awaitCondition { viewModel.state.value.appUpdateFraction == null }
            assertEquals("The downloaded update does not match its checksum.", viewModel.state.value.appUpdateStatus)
            // A checksum mismatch stops before any installer session is opened.
            assertTrue(sessions.isEmpty())
            server.publishAppUpdate(apkBytes = "not an APK".toByteArray())
            // checkAppUpdate returns a job; waiting for it ensures the new publication is loaded
            // before installing.
            viewModel.checkAppUpdate().let { job -> awaitCondition { job.isCompleted } }
            viewModel.installAppUpdate()
            awaitCondition { viewModel.state.value.appUpdateFraction == null }
            assertEquals("Could not update PocketDev: INSTALL_PARSE_FAILED_NOT_APK", viewModel.state.value.appUpdateStatus)
            // A release with the app's own version code is not newer, so the check clears both the
            // offer and the earlier failure status.
            server.publishAppUpdate(versionCode = BuildConfig.VERSION_CODE)
            val check = viewModel.checkAppUpdate()
            awaitCondition { check.isCompleted }
            assertNull(viewModel.state.value.appUpdate)
            assertNull(viewModel.state.value.appUpdateStatus)
        }
    }
}
