package com.drarero.mh.runtime

import android.content.Context

enum class AndroidBuildPhase { IDLE, RUNNING, SUCCEEDED, FAILED, CANCELLED }

enum class AndroidBuildStage { PREPARING, CONFIGURING, COMPILING, PACKAGING, INSTALLING, COMPLETE }

/** A problem found in the build output; filePath and line point at the source when the output names them. */
data class AndroidBuildIssue(
    val title: String,
    val detail: String,
    val suggestion: String? = null,
    val filePath: String? = null,
    val line: Int? = null,
    val titleRes: Int? = null,
) {
    /** The issue with its title from the app's resources when it has one. */
    fun localized(context: Context): AndroidBuildIssue = titleRes?.let { copy(title = context.getString(it)) } ?: this
}

data class AndroidHealthCheck(
    val id: String,
    val title: String,
    val detail: String,
    val ok: Boolean,
    val fixLabel: String? = null,
)

enum class AndroidLogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL }

data class AndroidLogLine(
    val text: String,
    val level: AndroidLogLevel,
    val filePath: String? = null,
    val line: Int? = null,
)
