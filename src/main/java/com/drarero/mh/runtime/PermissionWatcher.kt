/*
 * Suspends while the bridge watches one session's permission requests.
 */
package com.drarero.mh.runtime

suspend fun runPermissionWatcher(bridge: ClaudeRuntimeBridge, sessionId: String) {
    bridge.watchPermissionRequests(sessionId)
}
