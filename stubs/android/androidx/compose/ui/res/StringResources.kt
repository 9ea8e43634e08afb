// Stand-in for AndroidX Compose UI's Android-only stringResource (not served on Maven Central for the desktop build):
// reads the string from LocalContext's resources, as the library does.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String = LocalContext.current.resources.getString(id, *formatArgs)
