package com.drarero.mh.runtime

import android.content.Context
import com.drarero.mh.R

enum class AndroidBuildPhase { IDLE, RUNNING, SUCCEEDED, FAILED, CANCELLED }

/** In the order a build, install and run passes through them. */
enum class AndroidBuildStage(val labelRes: Int) {
    PREPARING(R.string.android_stage_preparing),
    RESOLVING(R.string.android_stage_resolving),
    RESOURCES(R.string.android_stage_resources),
    COMPILING(R.string.android_stage_compiling),
    PACKAGING(R.string.android_stage_packaging),
    FINDING_APK(R.string.android_stage_finding_apk),
    INSTALLING(R.string.android_stage_installing),
    LAUNCHING(R.string.android_stage_launching),
    COMPLETE(R.string.android_stage_complete),
}

/** A problem found in the build output; filePath and line point at the source when the output names them. */
data class AndroidBuildIssue(
    val title: String,
    val detail: String,
    val suggestion: String? = null,
    val filePath: String? = null,
    val line: Int? = null,
    val titleRes: Int? = null,
    val suggestionRes: Int? = null,
) {
    /** The issue with its title and suggestion from the app's resources when it has them. */
    fun localized(context: Context): AndroidBuildIssue =
        copy(title = titleRes?.let(context::getString) ?: title, suggestion = suggestionRes?.let(context::getString) ?: suggestion)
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

/**
 * Captures the task name after the last colon; e.g. "> Task :app:compileDebugKotlin" gives
 * compileDebugKotlin.
 */
private val TASK_LINE = Regex("""^> Task :(?:[\w-]+:)*(\w+)""")

/** The stage a line of `gradle assembleDebug` output starts, or null. */
fun androidBuildStageOf(line: String): AndroidBuildStage? {
    /**
     * Configure lines count as resolving; BUILD SUCCESSFUL means the next step is finding the APK.
     */
    if (line.startsWith("> Configure project")) return AndroidBuildStage.RESOLVING
    if (line.startsWith("BUILD SUCCESSFUL")) return AndroidBuildStage.FINDING_APK
    val task = TASK_LINE.find(line)?.groupValues?.get(1) ?: return null
    /**
     * First match wins: any task starting with compile is COMPILING even when it names Resources.
     * e.g. processDebugManifest is RESOURCES, dexBuilderDebug is PACKAGING, unknown tasks
     * RESOLVING.
     */
    return when {
        task.startsWith("compile") -> AndroidBuildStage.COMPILING
        "Resources" in task || "Manifest" in task -> AndroidBuildStage.RESOURCES
        "Dex" in task || task.startsWith("dex") || task.startsWith("package") || task.startsWith("assemble") -> AndroidBuildStage.PACKAGING
        else -> AndroidBuildStage.RESOLVING
    }
}

/** kotlinc (`e: file:///P:L:C msg`), javac (`/P:L: error: msg`) and AAPT (`ERROR: /P:L: AAPT: error: msg`) lines. */
private val SOURCE_ERRORS = listOf(
    Regex("""^e: (?:file://)?(/.+?):(\d+):\d+ (.+)$""") to R.string.an_issue_open_file,
    Regex("""^(/.+?\.java):(\d+): error: (.+)$""") to R.string.an_issue_open_file,
    Regex("""^ERROR: ?(/.+?):(\d+): AAPT: error: (.+)$""") to R.string.an_issue_review_resources,
)

/**
 * The issues of a failed build: one per compiler or resource error line, with its path relative to guestRoot;
 * without such lines, Gradle's "What went wrong" text with a suggestion that fits it.
 */
fun parseAndroidBuildIssues(lines: List<String>, guestRoot: String): List<AndroidBuildIssue> {
    // Each line takes the first pattern in list order that matches; repeated identical errors
    // collapse into one issue.
    val issues = lines.mapNotNull { text ->
        SOURCE_ERRORS.firstNotNullOfOrNull { (regex, suggestion) -> regex.find(text)?.let { it.destructured to suggestion } }
    }.map { (groups, suggestion) ->
        val (path, line, message) = groups
        // e.g. guestRoot "/home/p/" and "/home/p/app/src/A.kt" give "app/src/A.kt"; paths outside
        // the root stay absolute.
        val relative = path.removePrefix(guestRoot.trimEnd('/') + "/")
        // Manifest errors get the manifest suggestion whichever pattern matched.
        val fix = if (relative.endsWith("AndroidManifest.xml")) R.string.an_issue_review_manifest else suggestion
        AndroidBuildIssue("", message, filePath = relative, line = line.toInt(), titleRes = R.string.an_issue_source_error, suggestionRes = fix)
    }.distinct()
    if (issues.isNotEmpty()) return issues
    // The detail is the text after "* What went wrong:" up to the first blank line; no such header
    // gives no issues.
    val wrong = lines.indexOf("* What went wrong:").takeIf { it >= 0 } ?: return emptyList()
    val detail = lines.drop(wrong + 1).takeWhile { it.isNotBlank() }.joinToString("\n")
    // Checked in order; the first phrase found picks the suggestion.
    val suggestion = when {
        "Failed to find target" in detail || "SDK location not found" in detail -> R.string.rt_install_android_tools
        "Could not resolve" in detail || "UnknownHost" in detail -> R.string.an_issue_check_network
        "No space left" in detail -> R.string.an_issue_free_storage
        "OutOfMemory" in detail || "Java heap space" in detail -> R.string.an_issue_close_apps
        else -> R.string.an_issue_open_details
    }
    return listOf(AndroidBuildIssue("", detail, titleRes = R.string.android_build_failed_title, suggestionRes = suggestion))
}

/**
 * Group 1 matches threadtime ("MM-DD time pid tid L tag"), group 2 brief ("L/tag").
 */
private val LOG_LEVEL = Regex("""^(?:\d\d-\d\d \S+\s+\d+\s+\d+ ([VDIWEFA]) |([VDIWEFA])/)""")
/**
 * Either an absolute path with :line or a stack-frame "(File.kt:12)"; the first match in the line
 * wins.
 */
private val LOG_SOURCE = Regex("""(?:file://)?(/\S+?\.(?:kt|java|xml)):(\d+)|\(([\w$]+\.(?:kt|java)):(\d+)\)""")

/** A logcat line (threadtime or brief format) with its level and, when it names one, a source file and line. */
fun parseAndroidLogLine(text: String, guestRoot: String): AndroidLogLine {
    // Only one group matches and the other is empty, so joining them gives the level letter; "I"
    // and lines matching neither read as INFO.
    val levelChar = LOG_LEVEL.find(text)?.groupValues?.let { it[1] + it[2] }
    val level = when (levelChar) {
        "V" -> AndroidLogLevel.VERBOSE
        "D" -> AndroidLogLevel.DEBUG
        "W" -> AndroidLogLevel.WARNING
        "E" -> AndroidLogLevel.ERROR
        "F", "A" -> AndroidLogLevel.FATAL
        else -> AndroidLogLevel.INFO
    }
    val source = LOG_SOURCE.find(text)?.groupValues ?: return AndroidLogLine(text, level)
    // Paths come from group 1 or 3 and lines from group 2 or 4; stack frames give a bare file
    // name, not a path.
    val path = source[1].ifEmpty { source[3] }.removePrefix(guestRoot.trimEnd('/') + "/")
    return AndroidLogLine(text, level, path, source[2].ifEmpty { source[4] }.toInt())
}
