/*
 * Runs the GitHub device-code sign-in in a dialog and, once connected, lists the account's
 * repositories. What the dialog shows is chosen only by state.gitHubAuthStatus. Every button
 * forwards to MainViewModel, either directly or through callback objects built once per view
 * model. Every way of leaving the dialog cancels the pending login and clears
 * showGitHubDialogState, the flag the caller reads to show it; the repository list receives that
 * flag as well.
 */
package com.drarero.mh.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarero.mh.R

/** GitHub sign-in with a device code, the account's repositories (a tap clones one into a new project) and disconnect. */
@Composable
internal fun GitHubDialog(viewModel: MainViewModel, state: AppUiState, showGitHubDialogState: MutableState<Boolean>) {
    val context = LocalContext.current
    // Each callback object is built once per view model instance and reused across recompositions,
    // so the buttons keep the same onClick.
    val onStartLogin = remember(viewModel) { StartGitHubLoginRef(viewModel) }
    val onNewCode = remember(viewModel) { GenerateNewGitHubCodeRef(viewModel) }
    val onRefresh = remember(viewModel) { RefreshGitHubRepositoriesRef(viewModel) }
    val onClone = remember(viewModel) { CloneGitHubRepositoryRef(viewModel) }
    val onDisconnect = remember(viewModel) { DisconnectGitHubRef(viewModel) }
    // Both the dismiss request and the close button run this: it first asks the view model to
    // cancel the login, then clears the flag that keeps the dialog shown.
    val close = { viewModel.cancelGitHubLogin(); showGitHubDialogState.value = false }
    // Keyed on Unit, this runs once each time the dialog enters composition, using the status at
    // that moment. The refresh is skipped only while a code is waiting for the user.
    LaunchedEffect(Unit) { if (state.gitHubAuthStatus != GitHubAuthStatus.AWAITING_USER) onRefresh() }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.projects_browse_repositories)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any status message sits above the status-specific content, whatever the status.
                state.gitHubMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                when (state.gitHubAuthStatus) {
                    // A failed attempt offers the same sign-in button as a fresh start.
                    GitHubAuthStatus.DISCONNECTED, GitHubAuthStatus.ERROR -> {
                        Text(stringResource(R.string.ws_github_signin_desc))
                        TextButton(onClick = onStartLogin) { Text(stringResource(R.string.ws_github_signin)) }
                    }
                    GitHubAuthStatus.STARTING -> Text(stringResource(R.string.ws_github_starting))
                    GitHubAuthStatus.AWAITING_USER -> {
                        Text(stringResource(R.string.ws_github_tap_code))
                        // A missing code or URL shows as blank text, not the word null.
                        Text(state.gitHubUserCode.orEmpty(), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace)
                        Text(state.gitHubVerificationUrl.orEmpty())
                        Row {
                            // Opens the verification URL in whatever app handles it, then tells
                            // the view model to go on with the login. The new-task flag lets
                            // startActivity work even when the context is not an Activity.
                            TextButton(onClick = {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.gitHubVerificationUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                viewModel.continueGitHubLogin()
                            }) { Text(stringResource(R.string.ws_github_enter_code)) }
                            TextButton(onClick = onNewCode) { Text(stringResource(R.string.ws_github_new_code)) }
                        }
                    }
                    GitHubAuthStatus.CONNECTED -> {
                        state.gitHubAccount?.let { Text(stringResource(R.string.projects_github_account, it), fontWeight = FontWeight.SemiBold) }
                        Row {
                            TextButton(onClick = onRefresh) { Text(stringResource(R.string.ws_github_refresh_repos)) }
                            TextButton(onClick = onDisconnect) { Text(stringResource(R.string.ws_disconnect)) }
                        }
                        Text(stringResource(R.string.ws_github_select_repo))
                        val repositories = state.gitHubRepositories
                        // Rebuilt whenever the repository list, any part of the state, or the
                        // clone callback changes.
                        val items = remember(repositories, state, onClone) { RepositoryItem(repositories, state, showGitHubDialogState, onClone) }
                        // Caps the list at 320 dp, so a long repository list scrolls inside the
                        // dialog instead of stretching it.
                        LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Keys come from the nameWithOwner selector passed here, not from list
                            // positions.
                            items(
                                repositories.size,
                                key = RepositoryItemKey({ it.nameWithOwner }, repositories),
                                contentType = RepositoryContentType(RepositoryNullContentType, repositories),
                                itemContent = items.itemContent,
                            )
                        }
                    }
                }
            }
        },
    )
}
