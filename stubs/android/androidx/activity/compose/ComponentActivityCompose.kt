// Stand-in for AndroidX Activity Compose's setContent (not served on Maven Central): instead of an Android
// Compose host view it keeps the content on the activity, with LocalContext and LocalView provided.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = {
        CompositionLocalProvider(LocalContext provides this, LocalView provides window.decorView, content = content)
    }
}
