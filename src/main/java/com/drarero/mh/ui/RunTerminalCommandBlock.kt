/*
 * Runs a shell command in the installed Linux runtime and polls the process's output file to
 * publish live output. It returns the final text with the exit code, and any failure becomes a
 * localized error message with exit code 1.
 */
package com.drarero.mh.ui

import android.app.Application
import com.drarero.mh.R
import com.drarero.mh.runtime.sanitizeTerminalOutput
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

internal class RunTerminalCommandBlock(
    private val model: MainViewModel,
    private val command: String,
) {
    suspend operator fun invoke(): Pair<String, Int> =
        try {
            // Without an installed runtime nothing is started, and exit code 1 is returned.
            if (!model.installer.isInstalled()) {
                model.str(R.string.vm_linux_not_ready) to 1
            } else {
                val runtime = model.installer.installedRuntime()
                val workspace = File(model.getApplication<Application>().filesDir, "workspaces/terminal").also { it.mkdirs() }
                val terminalCommand = model.prepareInteractiveShellCommand(command)
                val process =
                    model.installer.process(
                        runtime.proot,
                        runtime.rootfs,
                        workspace,
                        emptyMap(),
                        listOf("/usr/bin/bash", "-c", terminalCommand),
                    )
                model.terminalProcess = process
                var readPosition = 0L
                val accumulatedOutput = ByteArrayOutputStream()
                var autoConfirmed = false
                while (true) {
                    // The loop stops only once the process has exited and every byte of its output
                    // file has been read, so late writes are not lost.
                    if (!process.isAlive && process.outputFile.length() <= readPosition) break
                    val file = process.outputFile
                    val available = file.length() - readPosition
                    if (available <= 0L) {
                        // With no new data the loop polls every 50 ms instead of spinning.
                        Thread.sleep(50)
                        continue
                    }
                    // At most 16 KiB is read per pass, so 40,000 pending bytes take three passes
                    // of 16,384, 16,384 and 7,232 bytes.
                    val bytesToRead = minOf(available, 16 * 1024L).toInt()
                    val bytes = ByteArray(bytesToRead)
                    val read =
                        RandomAccessFile(file, "r").use { input ->
                            input.seek(readPosition)
                            input.read(bytes)
                        }
                    if (read > 0) {
                        readPosition += read
                        // Bytes are kept and decoded whole, so a multi-byte UTF-8 character split by
                        // a chunk boundary decodes once its last byte is read.
                        accumulatedOutput.write(bytes, 0, read)
                        val outputText = accumulatedOutput.toString("UTF-8")
                        // Live text is the sanitized whole output so far, with trailing whitespace
                        // removed and limited to its last 200,000 characters.
                        model._terminalLiveOutput.value = sanitizeTerminalOutput(outputText).trimEnd().takeLast(200_000)
                        // The yes answer is sent at most once per command.
                        if (!autoConfirmed && model.shouldAutoConfirmPackageCommand(command, outputText)) {
                            process.outputStream.write("y\n".toByteArray())
                            process.outputStream.flush()
                            autoConfirmed = true
                        }
                    }
                }
                val exitCode = process.waitFor()
                runCatching { process.outputStream.close() }
                val output = sanitizeTerminalOutput(accumulatedOutput.toString("UTF-8")).trim()
                // Empty output with a nonzero exit code is replaced by the exit-code message.
                val terminalOutput = if (output.isEmpty() && exitCode != 0) model.str(R.string.vm_process_exited_code, exitCode) else output
                terminalOutput to exitCode
            }
        } catch (error: Throwable) {
            model.str(R.string.vm_error_with_message, error.message.orEmpty()) to 1
        }
}
