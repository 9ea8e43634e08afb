/*
 * Runs one agent update to the given latest version through the view model's installer, sending
 * progress to a handler built on the caller's sample references, and returns any thrown failure as
 * a Result instead of propagating it.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.AgentKind
import com.drarero.mh.runtime.AgentUpdateInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class AgentUpdateRunner(
    private val model: MainViewModel,
    private val kind: AgentKind,
    private val update: AgentUpdateInfo,
    private val sampleAt: Ref.LongRef,
    private val sampleBytes: Ref.LongRef,
) {
    suspend fun CoroutineScope.invoke(): Result<Unit> =
        runCatching {
            model.installer.updateAgent(
                kind = kind,
                latestVersion = update.latestVersion,
                onProgress = AgentUpdateProgressHandler(sampleAt, sampleBytes, model),
            )
        }
}
