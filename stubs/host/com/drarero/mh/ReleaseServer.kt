// Stand-in for the release host of runtime bundles and of app updates. At start it packs every folder
// stubs/runtime/BUNDLE into BUNDLE.tar.gz (file modes kept) and serves them with runtime-manifest.json
// (id, file, version, sha256, size; the version is the folder's rootfs/opt/BUNDLE/VERSION), and builds an
// update APK (aapt, package com.drarero.mh) with a version code above BuildConfig's, served with app-update.json (see publishAppUpdate).
// Listens on 127.0.0.1 with an ephemeral port. Also the tests' way to a runtime: installAgents/installStacks.
package com.drarero.mh

import com.drarero.mh.model.AgentKind
import com.drarero.mh.model.DevStack
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.installAgent
import com.drarero.mh.ui.installDevStack
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ReleaseServer private constructor(private val bundlesDir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val manifest = ConcurrentHashMap<String, JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val appUpdateManifestUrl: String get() = "$baseUrl/app-update.json"
    var appUpdateApk = ByteArray(0)
        private set

    init {
        bundlesDir.listFiles { file -> file.isDirectory }!!.forEach { publish(it.name) }
        publishAppUpdate()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path == "/runtime-manifest.json") {
                JSONObject().put("bundles", JSONArray(manifest.keys.sorted().map(manifest::getValue))).toString().toByteArray()
            } else {
                files[path]
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
    }

    /** Packs stubs/runtime/BUNDLE again (with another VERSION when given) and lists it in the manifest. */
    fun publish(bundle: String, version: String? = null) {
        val folder = File(bundlesDir, bundle)
        val versionPath = "rootfs/opt/$bundle/VERSION"
        val bytes = ByteArrayOutputStream().also { buffer ->
            TarArchiveOutputStream(GZIPOutputStream(buffer)).use { tar ->
                folder.walkTopDown().filter(File::isFile).sortedBy(File::getPath).forEach { file ->
                    val name = file.relativeTo(folder).path
                    val content = if (name == versionPath && version != null) "$version\n".toByteArray() else file.readBytes()
                    val mode = Files.getPosixFilePermissions(file.toPath()).sumOf { 0x100 shr it.ordinal }
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = content.size.toLong(); this.mode = 0x8000 or mode })
                    tar.write(content)
                    tar.closeArchiveEntry()
                }
            }
        }.toByteArray()
        files["/$bundle.tar.gz"] = bytes
        manifest[bundle] = JSONObject()
            .put("id", bundle)
            .put("file", "$bundle.tar.gz")
            .put("version", version ?: File(folder, versionPath).readText().trim())
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("size", bytes.size)
    }

    /** Serves bytes for the bundle that differ from what the manifest lists, as a damaged download would. */
    fun corrupt(bundle: String) {
        files["/$bundle.tar.gz"] = files.getValue("/$bundle.tar.gz").copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
    }

    /**
     * Builds an APK for versionCode with aapt (or takes apkBytes as it) and lists it in app-update.json; wrongChecksum
     * lists the sha256 of other bytes.
     */
    fun publishAppUpdate(versionCode: Int = BuildConfig.VERSION_CODE + 1, wrongChecksum: Boolean = false, apkBytes: ByteArray? = null) {
        val versionName = "1.0.$versionCode"
        val apk = apkBytes ?: aaptApk(versionCode, versionName)
        appUpdateApk = apk
        serve("/pocketdev-$versionName.apk", apk)
        val manifest = JSONObject()
            .put("versionCode", versionCode).put("versionName", versionName).put("apkUrl", "pocketdev-$versionName.apk")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(if (wrongChecksum) apk + 0 else apk).joinToString("") { "%02x".format(it) })
            .put("size", apk.size).put("notes", "Release $versionName")
        serve("/app-update.json", manifest.toString().toByteArray())
    }

    /** An APK of this app's package with the given version, packed by aapt. */
    private fun aaptApk(versionCode: Int, versionName: String): ByteArray {
        val dir = Files.createTempDirectory("app-update").toFile()
        val androidManifest = File(dir, "AndroidManifest.xml")
        androidManifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${BuildConfig.APPLICATION_ID}"><application/></manifest>""")
        // aapt package leaves the APK unsigned; a phone's package installer refuses an unsigned
        // APK.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", androidManifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", "$dir/app.apk", "--version-code", "$versionCode", "--version-name", versionName).redirectErrorStream(true).start()
        check(aapt.waitFor() == 0) { aapt.inputStream.bufferedReader().readText() }
        return File(dir, "app.apk").readBytes().also { dir.deleteRecursively() }
    }

    /** Serves any other file, e.g. an app-update manifest and its APK. */
    fun serve(path: String, bytes: ByteArray) {
        files[path] = bytes
    }

    /** Points the app at this server (the preferences override) and installs the agents as the app does. */
    fun installAgents(model: MainViewModel, vararg kinds: AgentKind) = kinds.forEach { kind ->
        install(model) { model.installAgent(kind) }
        check(kind in model.state.value.installedAgents) { model.state.value.message.orEmpty() }
    }

    /** Like installAgents, for tool stacks. */
    fun installStacks(model: MainViewModel, vararg stacks: DevStack) = stacks.forEach { stack ->
        install(model) { model.installDevStack(stack) }
        check(stack in model.state.value.installedStacks) { model.state.value.message.orEmpty() }
    }

    private fun install(model: MainViewModel, start: () -> Unit) {
        model.preferences.runtimeReleaseBaseUrl = baseUrl
        start()
        awaitCondition(60_000) { model.state.value.installDetail == null }
    }

    override fun close() = server.stop(0)

    companion object {
        fun start(bundlesDir: File = File("stubs/runtime")) = ReleaseServer(bundlesDir)
    }
}
