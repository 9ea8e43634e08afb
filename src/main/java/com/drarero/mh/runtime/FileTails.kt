package com.drarero.mh.runtime

import java.io.File
import java.io.RandomAccessFile

/** The first maxBytes of the file. */
fun readHeadBytes(file: File, maxBytes: Int): ByteArray = file.inputStream().use { input ->
    val bytes = ByteArray(minOf(file.length(), maxBytes.toLong()).toInt())
    // A read may return fewer bytes than asked; the loop stops when the buffer is full or at end
    // of file.
    var read = 0
    while (read < bytes.size) {
        val n = input.read(bytes, read, bytes.size - read)
        if (n < 0) break
        read += n
    }
    // Trimmed when the file ended before the buffer filled.
    bytes.copyOf(read)
}

/** The last maxBytes of the file as text, or "" when it does not exist. */
fun readTailText(file: File, maxBytes: Int): String {
    if (!file.isFile) return ""
    return RandomAccessFile(file, "r").use { random ->
        val start = (random.length() - maxBytes).coerceAtLeast(0L)
        random.seek(start)
        val bytes = ByteArray((random.length() - start).toInt())
        random.readFully(bytes)
        // The cut may fall inside a character; such bytes decode as replacement characters.
        bytes.decodeToString()
    }
}
