package com.drarero.mh.data

import android.content.Context
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.Project
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.ui.theme.AppThemeMode
import org.json.JSONArray
import org.json.JSONObject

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

    var projects: List<Project>
        get() = JSONArray(prefs.getString("projects", "[]")).let { array ->
            List(array.length()) { index ->
                val o = array.getJSONObject(index)
                Project(
                    o.getString("id"), o.getString("name"), o.optString("subtitle"), o.optString("folderPath"), o.getString("slug"),
                    runCatching { ProjectKind.valueOf(o.optString("kind")) }.getOrDefault(ProjectKind.QUICK_PROJECT), o.optLong("updatedAtMillis"),
                )
            }
        }
        set(value) = prefs.edit().putString("projects", JSONArray(value.map { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("subtitle", p.subtitle).put("folderPath", p.folderPath)
                .put("slug", p.slug).put("kind", p.kind.name).put("updatedAtMillis", p.updatedAtMillis)
        }).toString()).apply()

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
