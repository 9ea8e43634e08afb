/*
 * Starts a new runtime session after a short pause, using the retry request's project, prompt,
 * history and provider.
 */
package com.drarero.mh.ui

import kotlinx.coroutines.delay

internal class RetryWithNextApiKeyBlock(
    private val request: RuntimeRetryRequest,
) {
    suspend operator fun invoke() {
        // Cancelling the coroutine during this 300 ms delay skips the session start.
        delay(300)
        request.runtime.startSession(
            projectId = request.project.id,
            projectSlug = request.project.slug,
            kind = request.project.kind,
            prompt = request.prompt,
            history = request.history,
            provider = request.provider,
        )
    }
}
