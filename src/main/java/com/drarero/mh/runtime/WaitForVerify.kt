/*
 * Suspends until the verify process exits, polling every 50 ms.
 */
package com.drarero.mh.runtime

import kotlinx.coroutines.delay

internal suspend fun waitForVerify(verify: Process) {
  while (verify.isAlive) {
    delay(50)
  }
}
