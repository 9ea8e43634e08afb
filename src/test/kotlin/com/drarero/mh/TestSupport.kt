package com.drarero.mh

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, failing after timeoutMillis. */
fun awaitCondition(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
