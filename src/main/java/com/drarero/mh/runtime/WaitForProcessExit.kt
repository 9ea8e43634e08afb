/*
 * Polls every 200 ms and suspends instead of blocking until the process exits.
 */
package com.drarero.mh.runtime

import kotlinx.coroutines.delay

suspend fun waitForProcessExit(process: Process) {
    while (process.isAlive) delay(200)
}
