/*
 * Downloads bundles listed in a release manifest, verifies them, unpacks them under rootDir and
 * records what each one unpacked. It also starts commands inside the proot guest. installBundle
 * drives the pipeline: fetch the manifest, stream the archive to a cache file while hashing it,
 * check size and SHA-256, unpack into a staging folder, move files into place, then write a
 * record. The record's first line is the version and the remaining lines are the unpacked paths.
 * isInstalled, installedVersion and removeBundle all read these records, so the core bundle has to
 * be recorded before installedRuntime or any agent or stack can be used.
 */
package com.drarero.mh.runtime

import android.content.Context
import com.drarero.mh.R
import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.coroutineScope
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONObject

/**
 * Matches CSI sequences such as colours and cursor moves, OSC sequences ended by BEL, and
 * character-set selections such as ESC ( B.
 */
private val ANSI_ESCAPE = Regex("""\u001B\[[0-?]*[ -/]*[@-~]|\u001B\][^\u0007]*\u0007|\u001B[()][A-Za-z0-9]""")

/** The guest's own environment, since the app's is not the Linux one; callers' entries win. */
private val GUEST_ENVIRONMENT = mapOf(
    "HOME" to "/root",
    "PATH" to "/root/.local/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
    "TERM" to "dumb",
    "LANG" to "C.UTF-8",
)

/** Installs the Linux runtime, agents and tool stacks from release bundles, and starts commands inside it. */
class RuntimeInstaller(private val context: Context, private val releaseBaseUrl: () -> String) {
    data class InstalledRuntime(val proot: File, val rootfs: File)

    /** Bundles unpack here: core brings `proot` and `rootfs/`, the others add files under `rootfs/`. */
    val rootDir = File(context.filesDir, "runtime")

    /** The runtime cache: downloads and the output files of commands. */
    val cacheDir = File(context.cacheDir, "runtime")

    /** One file per installed bundle: its version, then the paths it unpacked. */
    private val recordDir = File(rootDir, ".installed")

    /** Every process started in the runtime, for diagnostics. */
    internal val processes = CopyOnWriteArrayList<NativeSpawnProcess>()

    // The runtime counts as installed once the core bundle has a record file; the presence of
    // proot or rootfs on disk is not checked.
    fun isInstalled(): Boolean = installedVersion(CORE_BUNDLE) != null

    // Fails with the localized not-ready message rather than returning paths to a runtime that is
    // not there.
    fun installedRuntime(): InstalledRuntime {
        check(isInstalled()) { context.getString(R.string.vm_linux_not_ready) }
        return InstalledRuntime(File(rootDir, "proot"), File(rootDir, "rootfs"))
    }

    /** The version of an installed bundle, or null. */
    fun installedVersion(bundleId: String): String? = File(recordDir, bundleId).takeIf(File::isFile)?.useLines { it.firstOrNull() }

    // Runs the command under proot with rootfsDir as root and workspace bound at /workspace.
    // Output and errors are merged into one file: logFile, or a fresh process-<nanoTime>.log in
    // the cache. NativeSpawnProcess exposes that file as outputFile.
    fun process(
        prootPath: File,
        rootfsDir: File,
        workspace: File,
        environment: Map<String, String>,
        commandArgs: List<String>,
        guestCwd: String = "/workspace",
        logFile: File? = null,
    ): NativeSpawnProcess {
        // A guest directory under /workspace is created inside workspace on the host, and any
        // other inside rootfsDir. For example, "/workspace/app" creates workspace/app and "/tmp/x"
        // creates rootfs/tmp/x. The "/workspace/" check keeps a name like "/workspacefoo" out of
        // the workspace.
        val inWorkspace = guestCwd == "/workspace" || guestCwd.startsWith("/workspace/")
        File(if (inWorkspace) workspace else rootfsDir, if (inWorkspace) guestCwd.removePrefix("/workspace") else guestCwd).mkdirs()
        val output = logFile ?: File(cacheDir, "process-${System.nanoTime()}.log")
        output.parentFile?.mkdirs()
        val arguments = listOf(prootPath.path, "-r", rootfsDir.path, "-b", "${workspace.path}:/workspace", "-w", guestCwd) + commandArgs
        val builder = ProcessBuilder(arguments).redirectErrorStream(true).redirectOutput(output)
        // Defaults are merged under the caller's map, so a caller's entry replaces a default with
        // the same name. The app's inherited variables remain unless overridden.
        builder.environment().putAll(GUEST_ENVIRONMENT + environment)
        return NativeSpawnProcess(builder.start(), output).also { processes += it }
    }

    /** Installs the core runtime when it is missing, then the agent's bundle. */
    suspend fun installAgent(kind: AgentKind, onProgress: suspend (RuntimeInstallProgress) -> Unit) {
        // Core goes first because installedRuntime and process need its record. The agent bundle
        // is installed again even if it already has a record.
        if (!isInstalled()) installBundle(CORE_BUNDLE, context.getString(R.string.runtime_setup_core_runtime), onProgress)
        installBundle(kind.bundleId, context.getString(kind.titleRes), onProgress)
    }

    suspend fun updateAgent(kind: AgentKind, latestVersion: String, onProgress: suspend (RuntimeInstallProgress) -> Unit) {
        // Passing latestVersion makes installBundle refuse when the manifest lists a different
        // version.
        installBundle(kind.bundleId, context.getString(kind.titleRes), onProgress, latestVersion)
    }

    /** Installs the stack when it is missing and runs its check command; a failed check removes it again. */
    suspend fun ensureStackInstalled(stack: DevStack, onProgress: suspend (RuntimeInstallProgress) -> Unit) {
        val label = context.getString(stack.labelRes)
        if (!isInstalled()) installBundle(CORE_BUNDLE, context.getString(R.string.runtime_setup_core_runtime), onProgress)
        // A stack that is already recorded is not reinstalled, but its check command runs on every
        // call.
        if (installedVersion(stack.bundleId) == null) installBundle(stack.bundleId, label, onProgress)
        val runtime = installedRuntime()
        // The check runs through bash -c with the cache's check folder mounted as /workspace, away
        // from any project workspace.
        val check = process(runtime.proot, runtime.rootfs, File(cacheDir, "check"), emptyMap(), listOf("/usr/bin/bash", "-c", stack.checkCommand))
        // Check output is pumped into onProgress. exitValue is read only after waitForVerify
        // returns, since Process.exitValue throws while the process is still running.
        coroutineScope { runGuestCommandPump(check, check, this@RuntimeInstaller, StringBuilder(), onProgress, 0.97f) }
        waitForVerify(check)
        if (check.exitValue() != 0) {
            // Removing the files and record lets the next call reinstall the stack. The error then
            // carries the command and its exit code.
            removeBundle(stack.bundleId)
            error(context.getString(R.string.rt_install_command_failed, stack.checkCommand, check.exitValue()))
        }
        onProgress(RuntimeInstallProgress(context.getString(R.string.rt_install_stack_ready, label), 1f, event = RuntimeInstallEvent.DONE))
    }

    /** Deletes the files a bundle unpacked and its record. */
    fun removeBundle(bundleId: String) {
        val record = File(recordDir, bundleId)
        if (!record.isFile) return
        // The first record line is the version, and the rest are paths relative to rootDir. Only
        // files are deleted, so directories emptied this way stay behind.
        record.readLines().drop(1).forEach { File(rootDir, it).delete() }
        record.delete()
    }

    /** The release manifest's bundles by id. */
    internal fun fetchManifest(): Map<String, RuntimeBundle> = fetch(MANIFEST) { input ->
        val bundles = JSONObject(input.bufferedReader().readText()).getJSONArray("bundles")
        (0 until bundles.length()).map(bundles::getJSONObject).associate {
            // Each entry needs id, file, sha256, size and version, or getString/getLong throws and
            // the whole manifest fails. If two entries share an id, associate keeps the last one.
            it.getString("id") to RuntimeBundle(it.getString("id"), it.getString("file"), it.getString("sha256"), it.getLong("size"), it.getString("version"))
        }
    }

    /**
     * Downloads one bundle with progress, checks its size and SHA-256, unpacks it and records it.
     * Nothing is unpacked before the check passes.
     */
    suspend fun installBundle(bundleId: String, name: String, onProgress: suspend (RuntimeInstallProgress) -> Unit, expectedVersion: String? = null): String {
        // A bundle missing from the manifest fails with the incomplete-install message.
        val bundle = fetchManifest()[bundleId] ?: error(context.getString(R.string.rt_install_incomplete, name))
        check(expectedVersion == null || bundle.version == expectedVersion) { context.getString(R.string.rt_install_newer_release, name) }
        // The download goes to a .part file in the cache, which finally deletes whether the
        // install succeeds or fails.
        val archive = File(cacheDir, "${bundle.fileName}.part").apply { parentFile?.mkdirs() }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val downloadLabel = context.getString(R.string.rt_install_downloading_named, name)
            var downloaded = 0L
            // The digest is fed exactly the bytes written to the file, so the hash covers the
            // archive as saved.
            fetch(bundle.fileName) { input ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        // The Antigravity bundle reports through updateAgyProgress and every other
                        // bundle through updateClaudeProgress. Both receive the bytes so far and
                        // the manifest size.
                        if (bundleId == AgentKind.ANTIGRAVITY.bundleId) {
                            updateAgyProgress(onProgress, downloadLabel, downloaded, bundle.compressedBytes)
                        } else {
                            updateClaudeProgress(onProgress, downloadLabel, downloaded, bundle.compressedBytes)
                        }
                    }
                }
            }
            onProgress(RuntimeInstallProgress(context.getString(R.string.rt_install_checking_files), 0.92f, event = RuntimeInstallEvent.VERIFY))
            // Lower-case hex, two digits per byte. The comparison ignores case, so an upper-case
            // manifest value also matches.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // Both the byte count and the hash must match the manifest. A short or altered
            // download fails here, before anything is unpacked.
            check(downloaded == bundle.compressedBytes && sha256.equals(bundle.sha256, ignoreCase = true)) {
                context.getString(R.string.rt_install_verify_failed, name)
            }
            onProgress(RuntimeInstallProgress(context.getString(R.string.rt_install_installing_named, name), 0.95f, event = RuntimeInstallEvent.EXTRACT))
            // removeBundle runs only after the whole archive has unpacked into staging. If
            // extraction fails, the old version's files stay in place; otherwise they are deleted
            // just before the new ones move in.
            val files = unpack(archive) { removeBundle(bundleId) }
            // The record is written last. If moving throws after removeBundle ran, the bundle has
            // no record and counts as not installed.
            File(recordDir, bundleId).apply { parentFile?.mkdirs() }.writeText((listOf(bundle.version) + files).joinToString("\n"))
            onProgress(RuntimeInstallProgress(context.getString(R.string.rt_install_version_ready, name, bundle.version), 1f, event = RuntimeInstallEvent.DONE))
            return bundle.version
        } finally {
            archive.delete()
        }
    }

    private inline fun <T> fetch(fileName: String, read: (InputStream) -> T): T {
        // The base URL is read on every call, and trailing slashes are dropped so "base/" and
        // "base" give the same file URL.
        val connection = URL("${releaseBaseUrl().trimEnd('/')}/$fileName").openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            // Any status other than 200 fails with the code in the message. The connection is
            // closed in finally whether read returns or throws.
            check(code == HttpURLConnection.HTTP_OK) { context.getString(R.string.rt_install_download_failed_http, code) }
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }

    /** Unpacks into a staging folder keeping file modes, then (after beforeMove) moves the files into place; returns their paths. */
    private fun unpack(archive: File, beforeMove: () -> Unit): List<String> {
        // The staging folder is wiped first, so leftovers from an interrupted unpack are never
        // moved in. finally wipes it again.
        val staging = File(rootDir, ".staging").apply { deleteRecursively(); mkdirs() }
        try {
            val files = mutableListOf<String>()
            TarArchiveInputStream(GZIPInputStream(archive.inputStream().buffered())).use { tar ->
                while (true) {
                    val entry = tar.nextEntry ?: break
                    val target = File(staging, entry.name)
                    // An entry whose name resolves outside staging, such as "../../x", fails with
                    // its name before anything is written for it.
                    check(target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) { entry.name }
                    // Directories, links and other non-file entries are skipped. Parent
                    // directories are created from the file paths instead.
                    if (!entry.isFile) continue
                    target.parentFile?.mkdirs()
                    target.outputStream().use(tar::copyTo)
                    // PosixFilePermission lists OWNER_READ through OTHERS_EXECUTE in the order of
                    // tar mode bits 0400 down to 0001, so index i tests bit 0x100 shr i. For
                    // example, mode 0755 (0x1ED) gives rwx to the owner and r-x to group and
                    // others.
                    val modes = PosixFilePermission.entries.filterIndexed { index, _ -> entry.mode and (0x100 shr index) != 0 }
                    Files.setPosixFilePermissions(target.toPath(), modes.toSet())
                    files += target.relativeTo(staging).path
                }
            }
            beforeMove()
            files.forEach { path ->
                val destination = File(rootDir, path).apply { parentFile?.mkdirs() }
                // REPLACE_EXISTING lets a bundle overwrite a file another bundle already placed at
                // the same path.
                Files.move(File(staging, path).toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            return files
        } finally {
            staging.deleteRecursively()
        }
    }

    /** Drops colour codes and control characters so a line of guest output reads as plain text. */
    fun sanitizeTerminalLine(raw: String): String = raw.replace(ANSI_ESCAPE, "").filter { it == '\t' || it.code >= 0x20 }.trimEnd()

    // CORE_BUNDLE is the record isInstalled looks for. MANIFEST is the file fetched from the
    // release base URL.
    companion object {
        const val CORE_BUNDLE = "core"
        const val MANIFEST = "runtime-manifest.json"
    }
}
