/*
 * Holds the app's UI state as a StateFlow, plus the stores, clients and process handles that other
 * UI code reaches through it. Preferences are created first because later initializers read them,
 * and Kotlin runs property initializers top to bottom before init. The theme and language setters
 * save the preference, apply any side effect, then publish a copied state. Language changes are
 * pushed into the application's resource configuration, so str returns text in the chosen
 * language.
 */
package com.drarero.mh.ui

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import com.drarero.mh.BuildConfig
import com.drarero.mh.data.ApiKeyStore
import com.drarero.mh.data.AppPreferences
import com.drarero.mh.network.ProviderClient
import com.drarero.mh.runtime.AntigravityRuntimeBridge
import com.drarero.mh.runtime.NativeSpawnProcess
import com.drarero.mh.runtime.RuntimeInstaller
import com.drarero.mh.ui.theme.AppThemeMode
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val preferences = AppPreferences(application)
    /**
     * The base URL lambda reads the stored override each time it is invoked and falls back to the
     * build-time default when none is stored.
     */
    internal val installer = RuntimeInstaller(application) { preferences.runtimeReleaseBaseUrl ?: BuildConfig.RUNTIME_RELEASE_BASE_URL }
    internal val apiKeys = ApiKeyStore(preferences)
    internal val providerClient = ProviderClient(application)
    internal val _state = MutableStateFlow(AppUiState(themeMode = preferences.themeMode, language = preferences.language, projects = preferences.projects))
    val state: StateFlow<AppUiState> = _state
    internal val _terminalLiveOutput = MutableStateFlow("")
    internal var terminalProcess: NativeSpawnProcess? = null
    internal var projectTerminalProcess: Process? = null
    internal var projectTerminalProjectId: String? = null
    internal var projectTerminalStopRequested = false
    internal var gitHubLoginProcess: Process? = null
    internal var lastDiagnosticsRefreshAtElapsedMillis = 0L
    /**
     * Marked volatile, so a write on one thread is seen by reads on another.
     */
    @Volatile internal var androidBuildProcess: NativeSpawnProcess? = null
    @Volatile internal var androidBuildCancelled = false
    internal val checkpoints = mutableMapOf<String, Checkpoint>()
    internal var permissionAnswer: CompletableDeferred<Boolean>? = null
    internal val antigravity = AntigravityRuntimeBridge(installer)
    internal var antigravityLoginProcess: NativeSpawnProcess? = null

    /** Modification time and visible child count of a workspace folder. */
    data class FolderMetadata(val lastModifiedMillis: Long, val childCount: Int)

    /**
     * Applies the stored language to resources first, then refreshes bundles and copies the
     * remaining stored settings into state.
     */
    init {
        applyLanguage(preferences.language)
        refreshInstalledBundles()
        _state.update { it.copy(updateManifestUrlOverride = preferences.updateManifestUrlOverride) }
        _state.update { it.copy(antigravityModel = preferences.antigravityModel, antigravityEffort = preferences.antigravityEffort) }
    }

    internal fun str(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    fun setThemeMode(mode: AppThemeMode) {
        preferences.themeMode = mode
        _state.update { it.copy(themeMode = mode) }
    }

    /** Flips between dark and light; the system mode counts as light, as the toggle's icon shows. */
    fun toggleTheme() = setThemeMode(if (_state.value.themeMode == AppThemeMode.DARK) AppThemeMode.LIGHT else AppThemeMode.DARK)

    /** A language tag, or blank for the system language. */
    fun setLanguage(language: String) {
        // The value is saved first, then applied to resources, then published, so UI drawn from
        // the new state reads strings in the new locale.
        preferences.language = language
        applyLanguage(language)
        _state.update { it.copy(language = language) }
    }

    @Suppress("DEPRECATION")
    private fun applyLanguage(language: String) {
        // A blank tag takes the device's first locale, read from the system resources rather than
        // the app's already changed ones; "en" becomes an English locale.
        val locale = if (language.isBlank()) Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(language)
        val resources = getApplication<Application>().resources
        val configuration = resources.configuration
        // The configuration object is changed in place and then pushed back with
        // updateConfiguration, a deprecated call, hence the suppression above.
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
