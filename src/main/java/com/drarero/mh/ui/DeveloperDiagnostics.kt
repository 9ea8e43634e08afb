/*
 * Holds one snapshot of developer diagnostics: memory sizes in bytes, counts of messages,
 * activities, log lines and files, the recent exit note, the refresh time and a loading flag.
 */
package com.drarero.mh.ui

/**
 * Every field has a zero, empty or null default, so an empty instance needs no data.
 */
data class DeveloperDiagnostics(
    val loading: Boolean = false,
    val appPssBytes: Long = 0L,
    val javaHeapBytes: Long = 0L,
    val javaHeapMaxBytes: Long = 0L,
    val activeProcesses: List<String> = emptyList(),
    val messageCount: Int = 0,
    val liveActivityCount: Int = 0,
    val terminalBufferBytes: Long = 0L,
    val buildLogBytes: Long = 0L,
    val logcatLines: Int = 0,
    val fileEntries: Int = 0,
    val runtimeCacheBytes: Long = 0L,
    val recentExit: String? = null,
    val refreshedAtMillis: Long? = null
)
