/*
 * Renders the Antigravity settings block from AppUiState and routes each control to the
 * MainViewModel actions for sign-in, code entry, logout, model refresh, model choice and effort.
 * What appears follows auth.status. The URL, code field and submit button show only while the
 * status is AWAITING_CODE and a URL is present. Once the status is SIGNED_IN a logout button
 * shows; otherwise the sign-in button does. Whether the model sheet is open and the code being
 * typed are local UI state, not part of AppUiState.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.R
import com.drarero.mh.runtime.AntigravityAuthStatus

/**
 * Label resources in the same order as ANTIGRAVITY_EFFORTS; the zip below pairs them by position,
 * so the two lists must stay aligned.
 */
private val EFFORT_LABELS = listOf(R.string.st_effort_low, R.string.st_effort_medium, R.string.st_effort_high)

/** Antigravity's Google sign-in, its model sheet and the reasoning effort. */
@Composable
internal fun AntigravitySection(viewModel: MainViewModel, state: AppUiState) {
    val auth = state.antigravityAuth
    // The callable wrappers are remembered per view model, so recomposition reuses the same
    // instances.
    val startLogin = remember(viewModel) { StartAntigravityLoginRef(viewModel) }
    val submitCode = remember(viewModel) { SubmitAntigravityCodeRef(viewModel) }
    val logout = remember(viewModel) { LogoutAntigravityRef(viewModel) }
    val refreshModels = remember(viewModel) { RefreshAntigravityModelsRef(viewModel) }
    val setModel = remember(viewModel) { SetAntigravityModelRef(viewModel) }
    val setEffort = remember(viewModel) { SetAntigravityEffortRef(viewModel) }
    // Whether the model list is open; the model button toggles it.
    val showModelSheet = remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.agent_title_antigravity), fontWeight = FontWeight.SemiBold)
        // The auth message takes precedence; with none, the not-signed-in text is shown.
        Text(auth.message ?: stringResource(R.string.st_not_signed_in), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val url = auth.authorizationUrl
        if (auth.status == AntigravityAuthStatus.AWAITING_CODE && url != null) {
            SelectionContainer { Text(url, fontSize = 12.sp) }
            // Hands the URL to the platform's URI handler; the text above stays selectable for
            // copying.
            TextButton(onClick = { uriHandler.openUri(url) }) { Text(stringResource(R.string.ws_open_url)) }
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.st_one_time_auth_code)) })
            // The field is cleared right after the code is handed on, and the button stays
            // disabled while the field is blank.
            Button(onClick = { submitCode(code); code = "" }, enabled = code.isNotBlank()) { Text(stringResource(R.string.st_complete_signin)) }
        }
        if (auth.status == AntigravityAuthStatus.SIGNED_IN) {
            OutlinedButton(onClick = logout) { Text(stringResource(R.string.st_log_out_antigravity)) }
        } else {
            // Disabled while a start or completion is in progress, so the flow cannot be restarted
            // mid-step from here.
            Button(onClick = startLogin, enabled = auth.status != AntigravityAuthStatus.STARTING && auth.status != AntigravityAuthStatus.COMPLETING) {
                Text(stringResource(R.string.st_sign_in_google_flow))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows the chosen model, or a prompt to select one when none is set.
            OutlinedButton(onClick = { showModelSheet.value = !showModelSheet.value }) { Text(state.antigravityModel ?: stringResource(R.string.st_select_model)) }
            TextButton(onClick = refreshModels) { Text(stringResource(R.string.refresh)) }
        }
        if (showModelSheet.value) {
            val items = state.antigravityModels
            LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each item is keyed by the model name itself.
                items(items.size, AgentScreenItemKey({ it }, items), AgentScreenContentTypeLookup({ "model" }, items)) {
                    AgentScreenItemContent(items, state, setModel, showModelSheet)(this, it)
                }
            }
        }
        Text(stringResource(R.string.st_reasoning_effort), fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when its effort equals the one in the state.
            ANTIGRAVITY_EFFORTS.zip(EFFORT_LABELS).forEach { (effort, label) ->
                FilterChip(selected = state.antigravityEffort == effort, onClick = { setEffort(effort) }, label = { Text(stringResource(label)) })
            }
        }
    }
}
