package com.drarero.mh.runtime

import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Tails the native process's output file from a byte offset and reports each complete non-blank
 * line as output progress until the process exits and the file is drained.
 */
internal suspend fun CoroutineScope.runGuestCommandPump(
  running: Process,
  native: NativeSpawnProcess?,
  installer: RuntimeInstaller,
  collected: StringBuilder,
  onProgress: suspend (RuntimeInstallProgress) -> Unit,
  fraction: Float,
) {
  var offset = 0L
  // Trailing text after the last newline, kept until the rest of the line arrives.
  var carry = ""
  while (true) {
    // Exit only once the process is dead and every byte written is consumed, so output flushed
    // just before exit still gets read.
    if (!running.isAlive && (native?.outputFile?.length() ?: 0L) <= offset) {
      break
    }
    coroutineContext.ensureActive()
    val file = native?.outputFile
    if (file == null || file.length() <= offset) {
      delay(80)
      continue
    }
    val chunk =
      RandomAccessFile(file, "r").use { random ->
        random.seek(offset)
        // Reads at most 256 KiB per pass, so a large file is drained over several iterations.
        val size = (random.length() - offset).coerceAtMost(256 * 1024L).toInt()
        val bytes = ByteArray(size)
        random.readFully(bytes)
        offset += size
        // Carriage returns become line breaks, so redrawn progress lines split into separate
        // lines. Bytes stay one char each (ISO-8859-1) until a line is whole, so a character split
        // between two reads is decoded as UTF-8 only once all its bytes are there.
        String(bytes, Charsets.ISO_8859_1).replace('\r', '\n')
      }

    val lines = (carry + chunk).split('\n')
    carry = lines.last()
    for (raw in lines.dropLast(1)) {
      val line = installer.sanitizeTerminalLine(String(raw.toByteArray(Charsets.ISO_8859_1)))
      if (line.isBlank()) continue
      collected.appendLine(line)
      // Keeps only the newest 24,000 characters, dropping the oldest text.
      if (collected.length > 24_000) {
        collected.delete(0, collected.length - 24_000)
      }
      onProgress(
        RuntimeInstallProgress(
          message = line,
          fraction = fraction,
          output = line,
          isErrorOutput = true,
          event = RuntimeInstallEvent.OUTPUT,
        ),
      )
    }
  }
  // Emits the final unterminated line that never received a newline.
  installer.sanitizeTerminalLine(String(carry.toByteArray(Charsets.ISO_8859_1))).takeIf(String::isNotBlank)?.let { line ->
    collected.appendLine(line)
    onProgress(
      RuntimeInstallProgress(
        message = line,
        fraction = fraction,
        output = line,
        isErrorOutput = true,
        event = RuntimeInstallEvent.OUTPUT,
      ),
    )
  }
}
