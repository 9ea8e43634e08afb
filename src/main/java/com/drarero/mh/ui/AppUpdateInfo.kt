package com.drarero.mh.ui

/** A release of the app as the update manifest describes it; apkUrl is absolute. */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
)
