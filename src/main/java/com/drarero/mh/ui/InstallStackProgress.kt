/*
 * Runs the stack installer with a progress listener built on the caller's sampling references, so
 * speed state carries across callbacks until the install returns.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.DevStack
import kotlin.jvm.internal.Ref

internal suspend fun installStackWithProgress(
    model: MainViewModel,
    stack: DevStack,
    sampleTime: Ref.LongRef,
    sampleBytes: Ref.LongRef,
    latestSpeed: Ref.ObjectRef<Long?>,
) {
    model.installer.ensureStackInstalled(
        stack,
        installProgressListener(model, sampleTime, sampleBytes, latestSpeed),
    )
}
