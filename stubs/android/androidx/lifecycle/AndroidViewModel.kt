// Stand-in for AndroidX Lifecycle's Android-only AndroidViewModel (the desktop artifact has ViewModel only):
// a ViewModel that holds the Application.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
