// Stand-in for AndroidX Activity's ActivityResultLauncher (not served on Maven Central): starts the contract's
// activity; the result comes back through ComponentActivity.onActivityResult.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
