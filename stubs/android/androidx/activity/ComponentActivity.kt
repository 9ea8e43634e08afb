// Stand-in for AndroidX Activity's ComponentActivity (not served on Maven Central): an Activity that keeps
// the Compose content given to setContent, for a renderer (AppHost, tests) to compose.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
