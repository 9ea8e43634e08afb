/*
 * Decides per path whether it is exported, from a default answer plus per-path overrides; an
 * override on a directory covers everything beneath it. Instances are immutable, and toggled
 * returns a changed copy.
 */
package com.drarero.mh.ui

data class ExportSelection(
    val defaultIncluded: Boolean = true,
    val overrides: Map<String, Boolean> = emptyMap()
) {
    /**
     * Example: overrides {a=false, a/b=true} give true for a/b/c, false for a/x, and
     * defaultIncluded for z.
     */
    fun includes(path: String): Boolean {
        val normalized = path.trim(*charArrayOf())
        // The longest matching override (exact path or ancestor directory) wins.
        val bestOverride = overrides.entries
            .asSequence()
            .filter { normalized == it.key || normalized.startsWith("${it.key}/") }
            .maxByOrNull { it.key.length }
        return bestOverride?.value ?: defaultIncluded
    }

    /**
     * Also true when the path is excluded but some deeper override beneath it is true.
     */
    fun canContainIncluded(path: String): Boolean {
        val normalized = path.trim(*charArrayOf())
        if (includes(normalized)) return true
        return overrides.any { (key, included) -> included && key.startsWith("$normalized/") }
    }

    /**
     * Flips the path's current inclusion; for a directory, overrides below it are dropped first,
     * so the whole subtree follows the new value.
     */
    fun toggled(path: String, directory: Boolean): ExportSelection {
        val normalized = path.trim(*charArrayOf())
        val included = !includes(normalized)
        val nextOverrides = overrides.toMutableMap()
        if (directory) {
            nextOverrides.keys
                .filter { it.startsWith("$normalized/") }
                .forEach(nextOverrides::remove)
        }
        nextOverrides[normalized] = included
        return copy(overrides = nextOverrides)
    }
}
