// Stand-in for AndroidX Activity's ComponentActivity (not served on Maven Central): an Activity that keeps
// the Compose content given to setContent, for a renderer (AppHost, tests) to compose, and hands activity
// results to the launchers of rememberLauncherForActivityResult.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null

    /** Result callbacks by request code, one per launch. */
    val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }
}
