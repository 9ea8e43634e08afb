/*
 * Passes each received Uri straight to MainViewModel.importZipProject as a one-argument callback.
 */
package com.drarero.mh.ui

import android.net.Uri

internal class ImportZipProjectRef(private val viewModel: MainViewModel) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = viewModel.importZipProject(uri)
}
