package com.drarero.mh.ui

import com.drarero.mh.runtime.NativeSpawnProcess

/** Interrupts a natively spawned process; any other process is destroyed. */
internal suspend fun Process.interruptProcess() {
    // Only a natively spawned process supports a soft interrupt.
    if (this is NativeSpawnProcess) {
        interrupt()
    } else {
        destroy()
    }
}
