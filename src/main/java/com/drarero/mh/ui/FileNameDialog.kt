/*
 * Models a file-name dialog as either creating an entry under a parent path or renaming one path.
 */
package com.drarero.mh.ui

internal sealed interface FileNameDialog {
    data class Create(
        val parentPath: String,
        val isDirectory: Boolean
    ) : FileNameDialog

    data class Rename(
        val path: String,
        val currentName: String
    ) : FileNameDialog
}
