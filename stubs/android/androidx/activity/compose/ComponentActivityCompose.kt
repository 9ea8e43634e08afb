// Stand-in for AndroidX Activity Compose's setContent (not served on Maven Central): instead of an Android
// Compose host view it keeps the content on the activity, with LocalContext and LocalView provided. LocalView is a
// detached View standing for the Compose host view: the content is composed on the desktop UI thread, which must not
// touch the activity's attached views (a phone composes on the thread that owns them).
package androidx.activity.compose

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * Only stores the lambda, and nothing is composed here, unlike AndroidX's setContent, which
 * composes into a ComposeView set as the activity's content view.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val hostView = View(this)
    this.content = {
        CompositionLocalProvider(LocalContext provides this, LocalView provides hostView, content = content)
    }
}
