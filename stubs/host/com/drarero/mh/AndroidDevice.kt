// Stand-in for the phone's package installer and the apps on it: a Robolectric shadow of PackageInstaller.Session
// (listed in robolectric.properties). It keeps the bytes written to a session; commit (the user's confirmation taken
// as given) reads the APK with the platform's own parser (and the launchable activity with this machine's aapt),
// installs the package in Robolectric's package manager, logs the install as the phone does to var/log/device.log in
// the runtime's rootfs (what the logcat stand-in prints) and sends the result to the session's status receiver.
package com.drarero.mh

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import com.drarero.mh.runtime.RuntimeInstaller
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class AndroidDevice : ShadowPackageInstaller.ShadowSession() {
    private val apk = File.createTempFile("device-session", ".apk").apply { deleteOnExit() }

    /**
     * Ignores name, offset and length: every call restarts the one temp file from its start,
     * unlike a real session, which keeps each named part.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = apk.outputStream()

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = app.packageManager
        val info = packageManager.getPackageArchiveInfo(apk.path, 0)
        val result = Intent()
        if (info == null) {
            log("W", "PackageManager", "Failed to parse ${apk.name}: not an APK")
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_PARSE_FAILED_NOT_APK")
        } else {
            val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
            shadowOf(packageManager).installPackage(info)
            Regex("launchable-activity: name='([^']+)'").find(badging)?.groupValues?.get(1)?.let { activity ->
                val component = ComponentName(info.packageName, activity)
                shadowOf(packageManager).addActivityIfNotPresent(component)
                shadowOf(packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            log("I", "PackageManager", "Installed package ${info.packageName} versionCode ${info.longVersionCode} versionName ${info.versionName}")
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName)
        }
        statusReceiver.sendIntent(app, 0, result, null, null)
    }

    private fun log(level: String, tag: String, message: String) {
        val rootfs = runCatching { RuntimeInstaller(RuntimeEnvironment.getApplication()) { "" }.installedRuntime().rootfs }.getOrNull() ?: return
        val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val pid = ProcessHandle.current().pid() % 32768
        File(rootfs, "var/log/device.log").apply { parentFile.mkdirs() }.appendText("$time  $pid  $pid $level $tag: $message\n")
    }
}
