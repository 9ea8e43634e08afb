/*
 * Generates the starter source tree for a new Android project in one of two UI styles. files()
 * returns each file's text keyed by its path from the project root. Both styles share the Gradle
 * settings, build scripts, manifest and strings resource. They differ in the Compose plugin, build
 * feature and dependencies, in the activity source, and in an extra layout file for the XML style.
 * The app and package names are written into the text, so the app name is escaped or filtered to
 * suit each place it lands.
 */
package com.drarero.mh.model

import com.drarero.mh.R

/**
 * Each entry carries the string resources of its title and description.
 */
enum class AndroidTemplate(val titleRes: Int, val descriptionRes: Int) {
    COMPOSE(R.string.project_type_compose, R.string.project_type_compose_desc),
    XML(R.string.project_type_xml, R.string.project_type_xml_desc);

    /** The files of a minimal Gradle Android project by path: one activity that shows the app's name. */
    fun files(appName: String, packageName: String): Map<String, String> {
        // The one switch for every style difference below: Compose adds the plugin lines, the
        // build feature and COMPOSE_DEPENDENCIES, while XML adds the layout map.
        val compose = this == COMPOSE
        // Escapes the name for the strings.xml value: & goes first so the entities added after it
        // are not doubled, then <, and quotes get a backslash, which Android string resources
        // need. For example, Tom's <App> becomes Tom\'s &lt;App>.
        val label = appName.replace("&", "&amp;").replace("<", "&lt;").replace("'", "\\'").replace("\"", "\\\"")
        // The package name becomes the source folder, e.g. com.example.demo gives
        // app/src/main/java/com/example/demo/MainActivity.kt.
        val source = "app/src/main/java/${packageName.replace('.', '/')}/MainActivity.kt"
        // Each multi-line text uses '|' margins with trimMargin, so the source indentation is
        // dropped while inserted pieces keep their own leading spaces. rootProject.name drops
        // quotes, backslashes and dollar signs so they cannot end or interpolate the Kotlin
        // string. Both activity sources read the name from R.string.app_name rather than embedding
        // it. The XML activity finds R.id.title, which the layout added below declares.
        return mapOf(
            "settings.gradle.kts" to """
                |pluginManagement { repositories { google(); mavenCentral(); gradlePluginPortal() } }
                |dependencyResolutionManagement { repositories { google(); mavenCentral() } }
                |rootProject.name = "${appName.filter { it !in "\"\\$" }}"
                |include(":app")
                |""".trimMargin(),
            "build.gradle.kts" to """
                |plugins {
                |    id("com.android.application") version "8.7.3" apply false
                |    id("org.jetbrains.kotlin.android") version "2.0.21" apply false
                |${if (compose) "    id(\"org.jetbrains.kotlin.plugin.compose\") version \"2.0.21\" apply false\n" else ""}}
                |""".trimMargin(),
            "gradle.properties" to "android.useAndroidX=true\norg.gradle.jvmargs=-Xmx1536m\n",
            "app/build.gradle.kts" to """
                |plugins {
                |    id("com.android.application")
                |    id("org.jetbrains.kotlin.android")
                |${if (compose) "    id(\"org.jetbrains.kotlin.plugin.compose\")\n" else ""}}
                |
                |android {
                |    namespace = "$packageName"
                |    compileSdk = 35
                |    defaultConfig {
                |        applicationId = "$packageName"
                |        minSdk = 26
                |        targetSdk = 35
                |        versionCode = 1
                |        versionName = "1.0"
                |    }
                |${if (compose) "    buildFeatures { compose = true }\n" else ""}}
                |
                |dependencies {
                |${if (compose) COMPOSE_DEPENDENCIES else ""}}
                |""".trimMargin(),
            "app/src/main/AndroidManifest.xml" to """
                |<?xml version="1.0" encoding="utf-8"?>
                |<manifest xmlns:android="http://schemas.android.com/apk/res/android">
                |    <application android:label="@string/app_name" android:theme="@android:style/Theme.Material.Light.NoActionBar">
                |        <activity android:name=".MainActivity" android:exported="true">
                |            <intent-filter>
                |                <action android:name="android.intent.action.MAIN" />
                |                <category android:name="android.intent.category.LAUNCHER" />
                |            </intent-filter>
                |        </activity>
                |    </application>
                |</manifest>
                |""".trimMargin(),
            "app/src/main/res/values/strings.xml" to "<resources>\n    <string name=\"app_name\">$label</string>\n</resources>\n",
            source to if (compose) """
                |package $packageName
                |
                |import android.os.Bundle
                |import androidx.activity.ComponentActivity
                |import androidx.activity.compose.setContent
                |import androidx.compose.material3.MaterialTheme
                |import androidx.compose.material3.Text
                |import androidx.compose.ui.res.stringResource
                |
                |class MainActivity : ComponentActivity() {
                |    override fun onCreate(savedInstanceState: Bundle?) {
                |        super.onCreate(savedInstanceState)
                |        setContent {
                |            MaterialTheme {
                |                Text(stringResource(R.string.app_name))
                |            }
                |        }
                |    }
                |}
                |""".trimMargin() else """
                |package $packageName
                |
                |import android.app.Activity
                |import android.os.Bundle
                |import android.widget.TextView
                |
                |class MainActivity : Activity() {
                |    override fun onCreate(savedInstanceState: Bundle?) {
                |        super.onCreate(savedInstanceState)
                |        setContentView(R.layout.activity_main)
                |        findViewById<TextView>(R.id.title).text = getString(R.string.app_name)
                |    }
                |}
                |""".trimMargin(),
        ) + if (compose) emptyMap() else mapOf(
            "app/src/main/res/layout/activity_main.xml" to """
                |<?xml version="1.0" encoding="utf-8"?>
                |<TextView xmlns:android="http://schemas.android.com/apk/res/android"
                |    android:id="@+id/title"
                |    android:layout_width="match_parent"
                |    android:layout_height="match_parent"
                |    android:gravity="center" />
                |""".trimMargin(),
        )
    }
}

/**
 * Inserted as-is inside the dependencies block, so its four-space indent and trailing newline
 * leave the closing brace on its own line.
 */
private const val COMPOSE_DEPENDENCIES = """    implementation(platform("androidx.compose:compose-bom:2024.12.01"))
    implementation("androidx.activity:activity-compose:1.9.3")
    implementation("androidx.compose.material3:material3")
"""
