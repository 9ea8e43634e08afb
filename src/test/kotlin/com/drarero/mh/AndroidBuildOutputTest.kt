/*
 * Checks the parsers that turn Gradle and logcat text into build stages, into issues with a file,
 * line, detail and suggestion, and into log levels with sources. Each test feeds fixed lines and
 * compares whole lists, so the order and count of results are part of what is checked.
 */
package com.drarero.mh

import com.drarero.mh.runtime.AndroidBuildStage.COMPILING
import com.drarero.mh.runtime.AndroidBuildStage.FINDING_APK
import com.drarero.mh.runtime.AndroidBuildStage.PACKAGING
import com.drarero.mh.runtime.AndroidBuildStage.RESOLVING
import com.drarero.mh.runtime.AndroidBuildStage.RESOURCES
import com.drarero.mh.runtime.AndroidLogLevel
import com.drarero.mh.runtime.androidBuildStageOf
import com.drarero.mh.runtime.parseAndroidBuildIssues
import com.drarero.mh.runtime.parseAndroidLogLine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidBuildOutputTest {
    @Test
    fun stagesFollowGradleTaskLines() {
        val stages = listOf(
            "> Configure project :app", "> Task :app:preBuild UP-TO-DATE", "> Task :app:processDebugResources", "> Task :app:compileDebugKotlin FAILED",
            "> Task :lib:mergeDexDebug", "> Task :app:packageDebug", "BUILD SUCCESSFUL in 3s", "e: something",
        ).map(::androidBuildStageOf)
        // Traced: the configure and preBuild lines give RESOLVING, processDebugResources gives
        // RESOURCES, and compileDebugKotlin gives COMPILING despite its FAILED suffix. mergeDex in
        // another module and packageDebug both give PACKAGING, BUILD SUCCESSFUL gives FINDING_APK,
        // and a compiler line gives null.
        assertEquals(listOf(RESOLVING, RESOLVING, RESOURCES, COMPILING, PACKAGING, PACKAGING, FINDING_APK, null), stages)
    }

    @Test
    fun issuesComeFromCompilerAndResourceLinesElseWhatWentWrong() {
        val output = listOf(
            "e: file:///workspace/app/src/main/java/a/Main.kt:12:5 Expecting '}'",
            "/workspace/app/src/main/java/a/B.java:3: error: ';' expected",
            "ERROR: /workspace/app/src/main/res/layout/main.xml:7: AAPT: error: unbound prefix.",
            "ERROR: /workspace/app/build/intermediates/merged_manifest/debug/AndroidManifest.xml:4: AAPT: error: bad tag.",
            "e: file:///workspace/app/src/main/java/a/Main.kt:12:5 Expecting '}'",
        )
        val issues = parseAndroidBuildIssues(output, "/workspace")
        assertEquals(
            listOf("app/src/main/java/a/Main.kt" to 12, "app/src/main/java/a/B.java" to 3, "app/src/main/res/layout/main.xml" to 7,
                "app/build/intermediates/merged_manifest/debug/AndroidManifest.xml" to 4),
            issues.map { it.filePath to it.line },
        )
        assertEquals(listOf("Expecting '}'", "';' expected", "unbound prefix.", "bad tag."), issues.map { it.detail })
        // Source errors suggest opening the file, a res error suggests reviewing resources, and an
        // error in the merged manifest suggests reviewing the manifest.
        assertEquals(
            listOf(R.string.an_issue_open_file, R.string.an_issue_open_file, R.string.an_issue_review_resources, R.string.an_issue_review_manifest),
            issues.map { it.suggestionRes },
        )
        // With no line that names a file, the What went wrong block becomes one issue with no
        // path. Its lines up to the blank line are joined as the detail, and this SDK-target
        // failure suggests installing the Android tools.
        val sdk = parseAndroidBuildIssues(
            listOf("FAILURE: Build failed with an exception.", "", "* What went wrong:", "A problem occurred configuring project ':app'.",
                "> Failed to find target with hash string 'android-36' in: /opt/android-sdk", "", "BUILD FAILED in 1s"),
            "/workspace",
        ).single()
        assertEquals(null, sdk.filePath)
        assertEquals(R.string.rt_install_android_tools, sdk.suggestionRes)
        assertEquals("A problem occurred configuring project ':app'.\n> Failed to find target with hash string 'android-36' in: /opt/android-sdk", sdk.detail)
        // A bare BUILD FAILED with nothing else yields no issue at all.
        assertEquals(emptyList<Any>(), parseAndroidBuildIssues(listOf("BUILD FAILED"), "/workspace"))
    }

    @Test
    fun logLinesHaveLevelsAndSources() {
        val lines = listOf(
            "12-13 00:30:01.100  1200  1200 I PackageManager: Installed package a",
            "12-13 00:30:01.200  1300  1301 E AndroidRuntime: \tat a.MainActivity.onCreate(MainActivity.kt:14)",
            "W/ActivityManager( 99): Slow operation",
            "12-13 00:30:01.300  1300  1300 F libc: e: file:///workspace/app/src/main/java/a/Main.kt:3:1 x",
            "--------- beginning of main",
        ).map { parseAndroidLogLine(it, "/workspace") }
        // Both the timestamped format and the short W/tag format are read, and the divider line
        // falls back to INFO.
        assertEquals(listOf(AndroidLogLevel.INFO, AndroidLogLevel.ERROR, AndroidLogLevel.WARNING, AndroidLogLevel.FATAL, AndroidLogLevel.INFO), lines.map { it.level })
        // A stack frame yields only the bare file name, while a compiler-style path inside a log
        // line is made relative to the workspace. Lines that match neither get a null path and
        // line.
        assertEquals(listOf(null, "MainActivity.kt", null, "app/src/main/java/a/Main.kt", null), lines.map { it.filePath })
        assertEquals(listOf(null, 14, null, 3, null), lines.map { it.line })
    }
}
