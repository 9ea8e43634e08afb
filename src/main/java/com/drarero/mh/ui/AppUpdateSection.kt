/*
 * Lets the user point the in-app updater at a different manifest URL, check it, and install the
 * release it offers. The effective URL is the state's override, or the build-time default when
 * there is no override. The text field edits a local draft that resets whenever the effective URL
 * changes. When the state holds an offered update, a card shows its version, size and notes, plus
 * a progress bar during download, and an install button.
 */
package com.drarero.mh.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.BuildConfig
import com.drarero.mh.R

/** Settings section of the in-app updater: the manifest channel, a check control and the offered update. */
@Composable
internal fun AppUpdateSection(viewModel: MainViewModel, state: AppUiState) {
    // The override takes precedence over the URL built into the app.
    val currentUrl = state.updateManifestUrlOverride ?: BuildConfig.APP_UPDATE_MANIFEST_URL
    // Keyed on currentUrl, so the draft follows a reset or a newly set override.
    var draft by remember(currentUrl) { mutableStateOf(currentUrl) }
    Text(stringResource(R.string.st_update_channel), fontWeight = FontWeight.SemiBold)
    Text(stringResource(if (state.updateManifestUrlOverride == null) R.string.st_update_channel_default else R.string.st_update_channel_overridden))
    Text(stringResource(R.string.st_current_url, currentUrl), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.st_manifest_url)) })
    Text(stringResource(R.string.st_update_channel_help), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Entering the default URL clears the override and checks right away rather than storing
        // the default as an override; any other trimmed text is set as the override.
        Button(onClick = {
            if (draft.trim() == BuildConfig.APP_UPDATE_MANIFEST_URL) {
                ClearDebugUpdateManifestUrlRef(viewModel)()
                viewModel.checkAppUpdate()
            } else {
                SetDebugUpdateManifestUrlRef(viewModel)(draft.trim())
            }
        }) { Text(stringResource(R.string.st_use_and_check)) }
        // Reset is enabled only while an override exists.
        TextButton(onClick = remember(viewModel) { ClearDebugUpdateManifestUrlRef(viewModel) }, enabled = state.updateManifestUrlOverride != null) {
            Text(stringResource(R.string.st_reset))
        }
    }
    state.appUpdate?.let { update ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.ws_update_to, update.versionName), fontWeight = FontWeight.SemiBold)
                // sizeBytes is shown in short, locale-formatted units.
                Text(stringResource(R.string.ws_update_download_size, Formatter.formatShortFileSize(LocalContext.current, update.sizeBytes)), fontSize = 12.sp)
                Text(update.notes.ifBlank { stringResource(R.string.ws_update_default_notes) })
                // The bar shows only while a fraction is present, and the install button below is
                // disabled for that same period.
                state.appUpdateFraction?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                Button(onClick = remember(viewModel) { InstallAppUpdateRef(viewModel) }, enabled = state.appUpdateFraction == null) { Text(stringResource(R.string.ws_update)) }
            }
        }
    }
    // The status line shows whether or not an update is offered.
    state.appUpdateStatus?.let { Text(it, fontSize = 12.sp) }
}
