package com.drarero.mh.data

import com.drarero.mh.model.ProviderKind
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Provider keys kept in preferences, per provider in saved order; the active key is used, the others are fallbacks. */
class ApiKeyStore(private val preferences: AppPreferences) {
    private fun load(kind: ProviderKind): List<JSONObject> {
        val array = JSONArray(preferences.prefs.getString("api_keys_${kind.name}", "[]"))
        return List(array.length()) { array.getJSONObject(it) }
    }

    private fun save(kind: ProviderKind, keys: List<JSONObject>): List<ApiKeyInfo> {
        // Whenever keys exist, at least one stays active: removing the active key makes the first
        // remaining key active.
        if (keys.isNotEmpty() && keys.none { it.getBoolean("active") }) keys.first().put("active", true)
        preferences.prefs.edit().putString("api_keys_${kind.name}", JSONArray(keys).toString()).apply()
        return list(kind)
    }

    fun list(kind: ProviderKind): List<ApiKeyInfo> =
        load(kind).map { ApiKeyInfo(it.getString("id"), it.getString("label"), mask(it.getString("key")), it.getBoolean("active")) }

    fun activeKey(kind: ProviderKind): String = load(kind).firstOrNull { it.getBoolean("active") }?.getString("key").orEmpty()

    /** Adds a key (a key saved before keeps its entry); it becomes active only when asked or when it is the first. */
    fun add(kind: ProviderKind, rawKey: String, label: String, activate: Boolean = false): List<ApiKeyInfo> {
        val key = rawKey.trim()
        if (key.isEmpty()) return list(kind)
        val keys = load(kind).toMutableList()
        // Adding a key that is already saved reuses its entry, keeping its old id and label.
        val entry = keys.firstOrNull { it.getString("key") == key }
            ?: JSONObject().put("id", UUID.randomUUID().toString()).put("label", label).put("key", key).put("active", false).also { keys += it }
        // Clears every other entry, so exactly one key is active.
        if (activate) keys.forEach { it.put("active", it === entry) }
        return save(kind, keys)
    }

    fun activate(kind: ProviderKind, id: String): List<ApiKeyInfo> = save(kind, load(kind).onEach { it.put("active", it.getString("id") == id) })

    fun remove(kind: ProviderKind, id: String): List<ApiKeyInfo> = save(kind, load(kind).filter { it.getString("id") != id })

    /** Makes the key after the active one active (in saved order, wrapping); false when there is no other key. */
    fun activateNext(kind: ProviderKind): Boolean {
        val keys = load(kind)
        if (keys.size < 2) return false
        // With none active, indexOfFirst gives -1, so the first key is picked; e.g. three keys
        // with index 2 active: (2 + 1) % 3 = 0.
        val next = keys[(keys.indexOfFirst { it.getBoolean("active") } + 1) % keys.size]
        activate(kind, next.getString("id"))
        return true
    }

    /**
     * Keys of 8 characters or fewer are fully dotted; e.g. "sk-abcdef123456" shows as "sk-a…3456".
     */
    private fun mask(key: String): String = if (key.length <= 8) "•".repeat(key.length) else key.take(4) + "…" + key.takeLast(4)
}
