/*
 * Serves files from the app's workspaces folder to other apps through content URIs. uriFor builds
 * a URI whose first segment is a project id and whose later segments are the file path, and file()
 * maps such a URI back to a regular file inside that project's workspace or throws
 * FileNotFoundException. openFile, getType and query all go through that mapping. openFile opens
 * read-only whatever mode is asked, and insert, delete and update change nothing.
 */
package com.drarero.mh

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.drarero.mh.ui.fileInside
import com.drarero.mh.ui.isValidName
import java.io.File
import java.io.FileNotFoundException

/** Lends workspace files to other apps read-only, as content://com.drarero.mh.files/<project id>/<path>. */
class WorkspaceFileProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "${BuildConfig.APPLICATION_ID}.files"

        /**
         * The path is split on '/' and each piece is appended as its own encoded segment, so
         * file() can rejoin the segments after the id with '/'.
         */
        fun uriFor(projectId: String, path: String): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(projectId).apply { path.split('/').forEach(::appendPath) }.build()

        fun mimeType(name: String): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
    }

    private fun file(uri: Uri): File {
        val segments = uri.pathSegments
        val workspace = File(context!!.filesDir, "workspaces/${segments.firstOrNull()}")
        // Needs an id that passes isValidName and at least one segment after it; fileInside
        // resolves the rest against the workspace, and a result that is not an existing regular
        // file, such as a folder, becomes FileNotFoundException.
        return segments.drop(1).joinToString("/").takeIf { segments.size > 1 && isValidName(segments[0]) }
            ?.let { fileInside(workspace, it) }?.takeIf(File::isFile) ?: throw FileNotFoundException(uri.toString())
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = mimeType(uri.lastPathSegment.orEmpty())

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // With no projection the row has the display name and size; any requested column other
        // than SIZE gets the file name.
        return MatrixCursor(columns).apply { addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name }) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
