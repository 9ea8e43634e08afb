package com.drarero.mh.runtime

import java.io.File
import java.io.InputStream
import java.io.OutputStream

/** A runtime process whose output goes to outputFile; interrupt() sends SIGINT like Ctrl+C. */
class NativeSpawnProcess(private val process: Process, val outputFile: File) : Process() {
    /**
     * Every Process call is passed to the wrapped process.
     */
    override fun getOutputStream(): OutputStream = process.outputStream
    override fun getInputStream(): InputStream = process.inputStream
    override fun getErrorStream(): InputStream = process.errorStream
    override fun waitFor(): Int = process.waitFor()
    override fun exitValue(): Int = process.exitValue()
    override fun destroy() = process.destroy()
    override fun isAlive(): Boolean = process.isAlive
    override fun pid(): Long = process.pid()

    fun interrupt() {
        // SIGINT to the command and every process it started, as Ctrl+C gives a terminal's foreground job.
        val pids = listOf(process.pid()) + process.descendants().map { it.pid() }.toList()
        // A failing kill is ignored; waitFor makes the signal go out before interrupt returns.
        runCatching { ProcessBuilder(listOf("kill", "-INT") + pids.map(Long::toString)).start().waitFor() }
    }
}
