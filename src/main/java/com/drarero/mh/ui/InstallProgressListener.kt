/*
 * Builds a progress callback that keeps its download-speed sample in three references owned by the
 * caller, so one install must pass the same references to every call. Each call publishes the
 * message, the clamped fraction, the byte counts and the speed into the model state.
 */
package com.drarero.mh.ui

import android.os.SystemClock
import com.drarero.mh.runtime.RuntimeInstallProgress
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/** Turns installer progress into the status message, fraction, byte counts and download speed. */
internal fun installProgressListener(
    model: MainViewModel,
    sampleTime: Ref.LongRef,
    sampleBytes: Ref.LongRef,
    latestSpeed: Ref.ObjectRef<Long?>,
): suspend (RuntimeInstallProgress) -> Unit = { progress ->
    val byteProgress = progress.totalBytes?.let { total -> (progress.downloadedBytes ?: 0L) to total }
    if (byteProgress != null) {
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - sampleTime.element
        val delta = byteProgress.first - sampleBytes.element
        if (delta < 0L) {
            // The byte counter went backwards; restart sampling instead of averaging across the reset.
            sampleBytes.element = byteProgress.first
            sampleTime.element = now
            latestSpeed.element = null
        } else if (elapsed >= 500L) {
            // Speed is in bytes per second over the sample window. For example, 600000 bytes in
            // 750 ms gives 800000. Reports that arrive less than 500 ms after the last sample keep
            // the previous speed and baseline, so bytes keep adding up.
            latestSpeed.element = (delta * 1_000L / elapsed).coerceAtLeast(0L)
            sampleBytes.element = byteProgress.first
            sampleTime.element = now
        }
    } else {
        // Without a known total, sampling resets, so the next byte report starts a fresh window.
        sampleBytes.element = 0L
        sampleTime.element = SystemClock.elapsedRealtime()
        latestSpeed.element = null
    }
    model._state.update {
        it.copy(
            installProgress = progress.message,
            installProgressFraction = progress.fraction.coerceIn(0f, 1f),
            installProgressBytes = byteProgress,
            installSpeedBytesPerSec = latestSpeed.element,
        )
    }
}
