// Stand-in for AndroidX Compose UI's Android-only composition locals (not served on Maven Central for the desktop build):
// the setContent stand-in provides them from the activity.
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
