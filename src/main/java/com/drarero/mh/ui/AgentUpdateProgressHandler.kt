/*
 * Turns each install progress report into an update of the view model's agent-update state,
 * estimating download speed from a time and byte-count sample held in references the caller owns,
 * so the sample carries across calls and handler instances.
 */
package com.drarero.mh.ui

import android.os.SystemClock
import com.drarero.mh.runtime.RuntimeInstallProgress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal class AgentUpdateProgressHandler(
    private val sampleAt: Ref.LongRef,
    private val sampleBytes: Ref.LongRef,
    private val model: MainViewModel,
) : suspend (RuntimeInstallProgress) -> Unit {
    override suspend fun invoke(progress: RuntimeInstallProgress) {
        val now = SystemClock.elapsedRealtime()
        val dl = progress.downloadedBytes
        val elapsed = now - sampleAt.element
        // Throughput is resampled at most every 500 ms; otherwise the last value is kept.
        val bytesPerSecond =
            if (dl == null || elapsed < 500) {
                model._state.value.agentUpdateBytesPerSecond
            } else {
                // Average rate since the last sample: for example, 1,500,000 new bytes over 750 ms
                // gives 2,000,000 bytes/s, and a shrinking count yields 0.
                val speed = (dl - sampleBytes.element).coerceAtLeast(0L) * 1000 / elapsed.coerceAtLeast(1L)
                sampleBytes.element = dl
                sampleAt.element = now
                speed
            }
        // Null byte counts keep the previous values rather than clearing them.
        model._state.update { s ->
            s.copy(
                agentUpdateMessage = progress.message,
                agentUpdateFraction = progress.fraction.coerceIn(0f, 1f),
                agentUpdateIndeterminate = progress.indeterminate,
                agentUpdateDownloadedBytes = dl ?: s.agentUpdateDownloadedBytes,
                agentUpdateTotalBytes = progress.totalBytes ?: s.agentUpdateTotalBytes,
                agentUpdateBytesPerSecond = bytesPerSecond,
            )
        }
    }
}
