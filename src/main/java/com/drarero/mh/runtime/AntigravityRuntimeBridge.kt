package com.drarero.mh.runtime

import com.drarero.mh.model.AgentKind
import java.io.File
import java.io.RandomAccessFile

/** Runs the Antigravity CLI (`agy`) in the Linux runtime: its interactive sign-in, plain commands and headless tasks. */
class AntigravityRuntimeBridge(private val installer: RuntimeInstaller) {
    /** Starts `agy ARGS` with workspace as /workspace; null when the runtime or agy is not installed. */
    fun start(workspace: File, args: List<String>): NativeSpawnProcess? {
        // Needs both the core runtime record and the agy bundle record; installedRuntime below
        // would throw without the core.
        if (!installer.isInstalled() || installer.installedVersion(AgentKind.ANTIGRAVITY.bundleId) == null) return null
        val runtime = installer.installedRuntime()
        // Created on the host first, since proot binds this folder as /workspace.
        workspace.mkdirs()
        return installer.process(runtime.proot, runtime.rootfs, workspace, emptyMap(), listOf(AgentKind.ANTIGRAVITY.command) + args)
    }

    /** Everything the process printed so far, as plain text. */
    fun output(process: NativeSpawnProcess): String =
        sanitizeTerminalOutput(if (process.outputFile.isFile) process.outputFile.readText() else "")

    /**
     * One line to agy's stdin, flushed so an interactive prompt sees it at once.
     */
    fun send(process: NativeSpawnProcess, line: String) {
        process.outputStream.write("$line\n".toByteArray())
        process.outputStream.flush()
    }

    /** The output after the first `from` characters once condition holds; null when agy ends first or time runs out. */
    fun await(process: NativeSpawnProcess, from: Int, timeoutMillis: Long = 30_000, condition: (String) -> Boolean): String? {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Liveness is read before the output, so text printed just before exit is still tested
            // once before null is returned.
            val ended = !process.isAlive
            // from counts characters of the sanitized text, not bytes of the file.
            val text = output(process).drop(from)
            if (condition(text)) return text
            if (ended || System.currentTimeMillis() > deadline) return null
            Thread.sleep(50)
        }
    }

    /** Runs `agy ARGS` to its end: exit code and output, or null when agy is not installed. */
    fun run(workspace: File, args: List<String>): Pair<Int, String>? {
        val process = start(workspace, args) ?: return null
        val exitCode = process.waitFor()
        return exitCode to output(process).trim()
    }

    /** Runs one headless task and hands on each event line as agy prints it; agy's exit code, or null when not installed. */
    fun runTask(
        workspace: File,
        prompt: String,
        model: String?,
        effort: String,
        conversationId: String?,
        onEvent: (AntigravityParsedEvent) -> Unit,
    ): Int? {
        // The model and resume flags appear only with a value, e.g. model "m" adds "--model", "m".
        val args = listOf("-p", prompt, "--output-format", "json", "--effort", effort) +
            listOfNotNull(model?.let { "--model" }, model) + listOfNotNull(conversationId?.let { "--resume" }, conversationId)
        val process = start(workspace, args) ?: return null
        // Byte offset into the output file of the first byte not yet parsed.
        var position = 0L
        while (true) {
            val ended = !process.isAlive
            // The file is reopened each pass and read from position to its current end.
            val bytes = if (!process.outputFile.isFile) ByteArray(0) else RandomAccessFile(process.outputFile, "r").use { file ->
                file.seek(position)
                ByteArray((file.length() - position).toInt()).also(file::readFully)
            }
            // Whole lines only, so a line (or a character) split across two reads is parsed once complete.
            val end = if (ended) bytes.size else bytes.lastIndexOf('\n'.code.toByte()) + 1
            position += end
            bytes.decodeToString(0, end).lines().forEach { line -> AntigravityEventParser.parse(line)?.let(onEvent) }
            // After exit every remaining byte was parsed, including a last line without a newline.
            if (ended) return process.waitFor()
            // Sleeps only when no complete line came, so a burst of lines is drained without
            // pauses.
            if (end == 0) Thread.sleep(50)
        }
    }
}
