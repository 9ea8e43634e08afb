// Launcher stand-in for the phone: under Robolectric it starts the stand-in servers, points the app's settings at
// them, seeds the stand-in GitHub account, builds MainActivity, renders its screen to target/screens/start.png and
// prints that path and the texts on screen. Run by the README's start command.
package com.drarero.mh

import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.drarero.mh.data.AppPreferences
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() = runDesktopComposeUiTest(width = 412, height = 892) {
        val releases = ReleaseServer.start()
        AppPreferences(RuntimeEnvironment.getApplication()).runtimeReleaseBaseUrl = releases.baseUrl
        AppPreferences(RuntimeEnvironment.getApplication()).updateManifestUrlOverride = releases.appUpdateManifestUrl
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        seedGitHubAccount(File(activity.viewModel.installer.rootDir, "rootfs"), "octocat", "hello-world" to "My first repository", "spoon-knife" to "A fork playground")
        setContent { activity.content!!() }
        waitForIdle()
        val png = Image.makeFromBitmap(onRoot().captureToImage().asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes
        val file = File("target/screens/start.png").apply { parentFile.mkdirs(); writeBytes(png) }
        println("screen: ${file.absolutePath}")
        onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("text: $it") }
        releases.close()
    }
}
