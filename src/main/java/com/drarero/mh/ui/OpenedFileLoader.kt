/*
 * Turns a workspace path into an OpenedFileState. It resolves the file through the model's safety
 * check, reads the whole file or only its head, rejects content with a zero byte, then decodes
 * strict UTF-8. Any exception thrown while reading or decoding yields READ_ERROR.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.Project
import com.drarero.mh.runtime.readHeadBytes
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.io.readBytes
import kotlin.text.Charsets
import kotlin.text.contains
import kotlin.text.endsWith

/**
 * Loads a workspace file as text, reading at most 512000 bytes; binary, non-UTF-8,
 * oversized or unreadable files are marked read-only.
 */
internal suspend fun loadOpenedFile(
    model: MainViewModel,
    project: Project,
    path: String,
): OpenedFileState {
    val file = model.safeWorkspaceFile(project, path)
        ?: return OpenedFileState(path, isLoading = false, readOnlyReason = FileReadOnlyReason.UNSAFE)
    return try {
        val tooLarge = file.length() > 512_000L
        val bytes = if (tooLarge) readHeadBytes(file, 512_000) else file.readBytes()
        // A single zero byte anywhere in the bytes read marks the file binary, even if it would
        // otherwise decode.
        val binary = bytes.any { byte -> byte.toInt() == 0 }
        if (binary) {
            OpenedFileState(path, isLoading = false, readOnlyReason = FileReadOnlyReason.BINARY)
        } else {
            // Malformed or unmappable input raises an exception instead of being replaced, so
            // runCatching sees a failure and the next cut is tried.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            // A head cut inside a multi-byte character drops that character's bytes (at most three) before decoding.
            val decodedText = (0..if (tooLarge) 3 else 0).firstNotNullOfOrNull { cut ->
                runCatching { decoder.decode(ByteBuffer.wrap(bytes, 0, bytes.size - cut)).toString() }.getOrNull()
            }
            if (decodedText == null) {
                OpenedFileState(path, isLoading = false, readOnlyReason = FileReadOnlyReason.INVALID_UTF8)
            } else {
                // The appended ellipsis marks truncated text, and such a file stays read-only with
                // TOO_LARGE.
                val text = if (tooLarge) "$decodedText\n\n…" else decodedText
                // Any CRLF in the text selects CRLF as the separator, even if most lines end in a
                // bare LF.
                OpenedFileState(
                    path = path,
                    content = text,
                    savedContent = text,
                    isLoading = false,
                    readOnlyReason = if (tooLarge) FileReadOnlyReason.TOO_LARGE else null,
                    fingerprint = if (tooLarge) null else model.fingerprint(file),
                    lineSeparator = if ("\r\n" in decodedText) "\r\n" else "\n",
                    trailingNewline = decodedText.endsWith("\n") || decodedText.endsWith("\r"),
                )
            }
        }
    } catch (_: Throwable) {
        OpenedFileState(path, isLoading = false, readOnlyReason = FileReadOnlyReason.READ_ERROR)
    }
}
