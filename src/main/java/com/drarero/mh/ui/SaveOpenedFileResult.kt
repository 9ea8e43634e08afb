/*
 * Writes edited text back to a workspace file, returning false without writing if the disk copy
 * changed since it was opened. The text is normalized to the opened file's line ending and
 * final-newline setting. It is written to a temporary sibling and then moved over the original,
 * and any exception becomes a failed Result.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.text.Charsets

internal fun MainViewModel.saveOpenedFileResult(project: Project, state: OpenedFileState): Result<Boolean> = runCatching {
    val file = safeWorkspaceFile(project, state.path) ?: error("unsafe_path")
    // 開いた後にディスク上のファイルが変更されていれば上書きしない。
    if (state.fingerprint == null || fingerprint(file) != state.fingerprint) return@runCatching false
    // For example, "a\r\nb\n\n" becomes "a\nb"; with trailingNewline and CRLF it is written as
    // "a\r\nb\r\n".
    val contentOnly = state.content.replace("\r\n", "\n").replace('\r', '\n').trimEnd('\n')
    val finalText = contentOnly + if (state.trailingNewline) "\n" else ""
    val textToWrite = if (state.lineSeparator == "\r\n") finalText.replace("\n", "\r\n") else finalText
    // The temporary file sits in the same directory, so the move replaces the file within one
    // directory.
    val temp = File(file.parentFile, ".${file.name}.${UUID.randomUUID()}.tmp")
    try {
        temp.writeText(textToWrite, Charsets.UTF_8)
        // Gives the new file execute permission for all users when the original is executable.
        if (file.canExecute()) temp.setExecutable(true, false)
        // アトミックな移動ができない場合は通常の移動に切り替える。
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Throwable) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // Removes the temporary file when writing or moving failed; after a successful move it no
        // longer exists.
        temp.delete()
    }
    true
}
