/*
 * Checks for, downloads and installs newer builds of this app from a JSON manifest. The manifest
 * URL is either a stored debug override or the build's release URL. checkAppUpdate fills appUpdate
 * only for a higher version code, and installAppUpdate downloads that release on the IO
 * dispatcher, verifies it and commits it through a PackageInstaller session whose result comes
 * back as a broadcast. Progress and text go through _state: appUpdateFraction is non-null while
 * installAppUpdate's work runs, and appUpdateStatus holds the latest message, including the
 * installer's final error.
 */
package com.drarero.mh.ui

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.lifecycle.viewModelScope
import com.drarero.mh.BuildConfig
import com.drarero.mh.R
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Links the status intent given to the session commit with the receiver registered for it.
 */
private const val ACTION_UPDATE_STATUS = "com.drarero.mh.APP_UPDATE_STATUS"

/** The update manifest: the debug override when set, else the release one. */
internal fun MainViewModel.updateManifestUrl(): String = preferences.updateManifestUrlOverride ?: BuildConfig.APP_UPDATE_MANIFEST_URL

internal fun MainViewModel.setDebugUpdateManifestUrl(url: String) {
    preferences.updateManifestUrlOverride = url
    // Clears the offer and status from the old manifest before re-checking, so a stale release is
    // not shown while the new manifest loads.
    _state.update { it.copy(updateManifestUrlOverride = url, appUpdate = null, appUpdateStatus = null) }
    checkAppUpdate()
}

internal fun MainViewModel.clearDebugUpdateManifestUrl() {
    preferences.updateManifestUrlOverride = null
    // Unlike setting an override, clearing it does not start a new check.
    _state.update { it.copy(updateManifestUrlOverride = null, appUpdate = null, appUpdateStatus = null) }
}

/** Reads the manifest and offers its release only when its version code is newer than this build's. */
internal fun MainViewModel.checkAppUpdate(): Job {
    // The URL is read before launching, so the job uses the URL that was current at call time even
    // if the override changes during the request.
    val manifestUrl = updateManifestUrl()
    return viewModelScope.launch {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val json = JSONObject(URL(manifestUrl).readText())
                AppUpdateInfo(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    apkUrl = URL(URL(manifestUrl), json.getString("apkUrl")).toString(),
                    sha256 = json.getString("sha256"),
                    sizeBytes = json.getLong("size"),
                    notes = json.optString("notes"),
                )
            }
        }
        // A successful read with an equal or older version code leaves both appUpdate and status
        // null. Any failure, including a missing field, leaves appUpdate null and sets a message
        // naming the app and the error.
        _state.update { state ->
            state.copy(
                appUpdate = result.getOrNull()?.takeIf { it.versionCode > BuildConfig.VERSION_CODE },
                appUpdateStatus = result.exceptionOrNull()?.let { str(R.string.vm_update_failed_named, str(R.string.app_name), it.message ?: it.javaClass.simpleName) },
            )
        }
    }
}

/** Downloads the offered APK with progress, checks its size and sha256, then hands it to the package installer. */
internal fun MainViewModel.installAppUpdate() {
    val update = _state.value.appUpdate ?: return
    // A non-null fraction means a download is already running, so a second tap returns here.
    if (_state.value.appUpdateFraction != null) return
    _state.update { it.copy(appUpdateFraction = 0f, appUpdateStatus = str(R.string.ws_update_downloading)) }
    viewModelScope.launch {
        val status = withContext(Dispatchers.IO) {
            runCatching {
                val apk = downloadAppUpdate(update)
                // Set before the hand-off, so that the installer's own result replaces it and stays.
                _state.update { it.copy(appUpdateStatus = str(R.string.ws_update_verified_installing)) }
                handToPackageInstaller(apk)
                null
            }.getOrElse { it.message ?: str(R.string.rt_update_download_failed) }
        }
        // On success the status is null, so the current status is kept; this may already be the
        // installer's result rather than the verifying message.
        _state.update { it.copy(appUpdateFraction = null, appUpdateStatus = status ?: it.appUpdateStatus) }
    }
}

private fun MainViewModel.downloadAppUpdate(update: AppUpdateInfo): File {
    val apk = File(getApplication<Application>().cacheDir, "updates/app-update.apk").apply { parentFile!!.mkdirs() }
    val digest = MessageDigest.getInstance("SHA-256")
    var received = 0L
    try {
        URL(update.apkUrl).openStream().use { input ->
            apk.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                // The loop stops at the end of the stream, or once more bytes than the expected
                // size have arrived. An oversized response is therefore cut short and then fails
                // the size check.
                while (received <= update.sizeBytes) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    received += count
                    // For sizeBytes 1000 and 250 bytes received this gives 25, shown as fraction
                    // 0.25; coerceAtLeast(1) keeps a zero size from dividing by zero.
                    val percent = (received * 100 / update.sizeBytes.coerceAtLeast(1)).toInt()
                    _state.update { it.copy(appUpdateFraction = percent / 100f, appUpdateStatus = str(R.string.ws_update_downloading_progress, percent)) }
                }
            }
        }
    } catch (e: IOException) {
        // For any non-negative expected size, a count of -1 cannot match, so a read or write
        // failure ends in the download-failed error below.
        received = -1
    }
    val error = when {
        received != update.sizeBytes -> R.string.rt_update_download_failed
        // The hash is compared as lowercase hex, so an upper-case hash in the manifest still
        // matches. The size check comes first, so a short file reports a download failure rather
        // than a checksum failure.
        digest.digest().joinToString("") { "%02x".format(it) } != update.sha256.lowercase() -> R.string.rt_update_checksum_failed
        else -> return apk
    }
    // A file that fails either check is deleted before the error is thrown.
    apk.delete()
    throw IOException(str(error))
}

/** Writes the APK into a PackageInstaller session and commits it; the phone then asks the user to confirm. */
private fun MainViewModel.handToPackageInstaller(apk: File) {
    val app = getApplication<Application>()
    val installer = app.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(BuildConfig.APPLICATION_ID) }
    val sessionId = installer.createSession(params)
    app.registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            // The confirmation prompt arrives first. Starting it from a receiver context needs
            // NEW_TASK, and the receiver stays registered so it can get the final result.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                return
            }
            // Any other status is final, so the receiver removes itself; only failures write a
            // message.
            context.unregisterReceiver(this)
            if (status != PackageInstaller.STATUS_SUCCESS) {
                _state.update { it.copy(appUpdateStatus = str(R.string.vm_update_failed_named, str(R.string.app_name), intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty())) }
            }
        }
    }, IntentFilter(ACTION_UPDATE_STATUS), Context.RECEIVER_NOT_EXPORTED)
    installer.openSession(sessionId).use { session ->
        session.openWrite("base.apk", 0, apk.length()).use { output ->
            apk.inputStream().use { it.copyTo(output) }
            session.fsync(output)
        }
        val statusIntent = Intent(ACTION_UPDATE_STATUS).setPackage(app.packageName)
        // The intent is mutable so the installer can add its status extras, and using the session
        // id as the request code gives each session its own pending intent.
        session.commit(PendingIntent.getBroadcast(app, sessionId, statusIntent, PendingIntent.FLAG_MUTABLE).intentSender)
    }
}
