/*
 * Copies a workspace file to a ContentResolver destination and returns the file's name.
 */
package com.drarero.mh.ui

import android.content.ContentResolver
import android.net.Uri
import com.drarero.mh.R
import com.drarero.mh.model.Project

internal fun MainViewModel.saveWorkspaceFileCopyResult(project: Project, path: String, resolver: ContentResolver, destination: Uri): Result<String> = runCatching {
    val file = safeWorkspaceFile(project, path) ?: error(str(R.string.fm_protected))
    // "wt" opens the target for writing with truncation, and a null stream fails with the same
    // message as an unsafe path.
    resolver.openOutputStream(destination, "wt")?.use { output -> file.inputStream().buffered().use { input -> input.copyTo(output) } } ?: error(str(R.string.fm_protected))
    file.name
}
