/*
 * Runs a file operation and captures either its returned text or its thrown exception in a Result.
 */
package com.drarero.mh.ui

internal class RunFileOperationResultBlock(
    private val operation: () -> String,
) {
    suspend operator fun invoke(): Result<String> =
        runCatching {
            operation()
        }
}
