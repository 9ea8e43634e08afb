// Stands in for the release host's app-update files (the update part of ReleaseServer, kept apart until they join):
// on 127.0.0.1 it serves /app-update.json (version code/name, APK URL, sha256, size, notes) and the APK it names,
// an archive built at start for the given version. wrongChecksum makes the manifest give the sha256 of other bytes.
package com.drarero.mh

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class UpdateServer(
    val versionCode: Int = BuildConfig.VERSION_CODE + 1,
    val versionName: String = "1.0.$versionCode",
    wrongChecksum: Boolean = false,
) : AutoCloseable {
    val apk: ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("package=${BuildConfig.APPLICATION_ID} versionCode=$versionCode versionName=$versionName\n".toByteArray())
        }
    }.toByteArray()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(if (wrongChecksum) apk + 0 else apk).joinToString("") { "%02x".format(it) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val manifestUrl = "http://127.0.0.1:${server.address.port}/app-update.json"

    init {
        val apkName = "pocketdev-$versionName.apk"
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/app-update.json" -> JSONObject()
                    .put("versionCode", versionCode).put("versionName", versionName).put("apkUrl", apkName)
                    .put("sha256", sha256).put("size", apk.size).put("notes", "Release $versionName")
                    .toString().toByteArray()
                "/$apkName" -> apk
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
