// Stand-in for AndroidX Activity Compose's rememberLauncherForActivityResult (not served on Maven Central):
// starts the contract's intent for a result on the ComponentActivity and hands the parsed result to onResult.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val requestCode = activity.resultCallbacks.size + 1
                val contract = currentContract.value
                activity.resultCallbacks[requestCode] = { resultCode, data -> currentOnResult.value(contract.parseResult(resultCode, data)) }
                activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
            }
        }
    }
}
