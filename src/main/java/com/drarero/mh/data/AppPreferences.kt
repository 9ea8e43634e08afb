package com.drarero.mh.data

import android.content.Context
import com.drarero.mh.model.AgentKind
import com.drarero.mh.ui.theme.AppThemeMode

/** The app's settings and small records, kept in one SharedPreferences file. */
class AppPreferences(context: Context) {
    internal val prefs = context.getSharedPreferences("pocketdev", Context.MODE_PRIVATE)

    var themeMode: AppThemeMode
        get() = prefs.getString("theme_mode", null)?.let { runCatching { AppThemeMode.valueOf(it) }.getOrNull() } ?: AppThemeMode.SYSTEM
        set(value) = prefs.edit().putString("theme_mode", value.name).apply()

    /** A language tag such as "en", or blank for the system language. */
    var language: String
        get() = prefs.getString("language", "").orEmpty()
        set(value) = prefs.edit().putString("language", value).apply()

    /** Where runtime bundles are downloaded from instead of BuildConfig.RUNTIME_RELEASE_BASE_URL; null for the default. */
    var runtimeReleaseBaseUrl: String?
        get() = prefs.getString("runtime_release_base_url", null)
        set(value) = prefs.edit().putString("runtime_release_base_url", value).apply()

    var activeAgent: AgentKind
        get() = prefs.getString("active_agent", null)?.let { runCatching { AgentKind.valueOf(it) }.getOrNull() } ?: AgentKind.CLAUDE
        set(value) = prefs.edit().putString("active_agent", value.name).apply()
    /** The debug override of the app update manifest URL; null means BuildConfig's. */
    var updateManifestUrlOverride: String?
        get() = prefs.getString("update_manifest_url", null)
        set(value) = prefs.edit().putString("update_manifest_url", value).apply()

    fun deleteProjectChats(projectId: String) {
        prefs.edit().remove("chats_$projectId").apply()
    }
}
