/*
 * A Compose screen for choosing a provider and setting up its connection. Every form field lives
 * in a remembered MutableState. Picking a provider resets the provider-specific fields to that
 * provider's defaults and reloads its saved keys. DiscoverModelsAction and runProviderValidation
 * receive the MutableStates themselves rather than their values. After validation, the screen
 * reloads the saved-key list and may clear the typed key. Discovered models appear only while
 * showModels is set, filtered by the search text, with an option to use the typed text as a custom
 * model id.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.R
import com.drarero.mh.data.ApiKeyInfo
import com.drarero.mh.model.ProviderKind
import com.drarero.mh.model.defaultDshApiForProvider
import com.drarero.mh.network.DiscoveredModel
import com.drarero.mh.ui.theme.pocketGreen
import kotlinx.coroutines.launch

/** Provider setup: provider, base URL, keys, model discovery and picker, validate and save, ping. */
@Composable
internal fun AgentTab(viewModel: MainViewModel, state: AppUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition. A provider saved elsewhere later does not
    // refill these fields.
    val saved = remember { viewModel.savedProvider() }
    // A plain mutableStateOf; every call below sits inside remember, so the values survive
    // recomposition but not a configuration change.
    fun <T> field(value: T): MutableState<T> = mutableStateOf(value)
    val kind = remember { field(saved?.kind ?: ProviderKind.CLAUDE) }
    // Saved values win. Without a saved provider, base URL and model come from the initial kind's
    // defaults.
    val baseUrl = remember { field(saved?.baseUrl ?: kind.value.defaultBaseUrl) }
    val model = remember { field(saved?.model ?: kind.value.defaultModel) }
    val dshApi = remember { field(saved?.dshApi ?: defaultDshApiForProvider(kind.value)) }
    val order = remember { field(saved?.openRouterProviderOrder.orEmpty()) }
    val fallbacks = remember { field(saved?.openRouterAllowFallbacks ?: true) }
    // apiKey is set only when save is pressed, from the typed key or else from getSavedApiKey.
    // newApiKey is the text field itself.
    val apiKey = remember { field("") }
    val newApiKey = remember { field("") }
    val newKeyName = remember { field("") }
    val newKeyVisible = remember { field(false) }
    val savedKeys = remember { field(viewModel.getSavedApiKeys(kind.value)) }
    // Per-key connection results by key id, shown under each saved key. Only runProviderValidation
    // is given this state.
    val keyStatuses = remember { field(mapOf<String, KeyConnectionStatus>()) }
    val status = remember { field<String?>(null) }
    val statusOk = remember { field(true) }
    val statusProviderMessage = remember { field<String?>(null) }
    val isDiscovering = remember { field(false) }
    val isValidating = remember { field(false) }
    val models = remember { field(listOf<DiscoveredModel>()) }
    val showModels = remember { field(false) }
    val modelSearch = remember { field("") }
    // Remembered once so providerItems gets a stable callback. It captures the states, not their
    // values, so it always writes the current fields. Switching provider replaces base URL, model
    // and dsh API with the new defaults, clears apiKey and the model list, and resets the status.
    // order, fallbacks, keyStatuses, statusProviderMessage, newApiKey and newKeyName keep their
    // values.
    val onSelected: (ProviderKind) -> Unit = remember {
        { selected ->
            kind.value = selected
            apiKey.value = ""
            baseUrl.value = selected.defaultBaseUrl
            model.value = selected.defaultModel
            dshApi.value = defaultDshApiForProvider(selected)
            savedKeys.value = GetSavedApiKeysRef(viewModel)(selected)
            models.value = emptyList()
            showModels.value = false
            status.value = null
        }
    }
    val providers = ProviderKind.entries
    // Rebuilt only when the selected kind changes.
    val providerItems = remember(kind.value) { ProviderChoiceItem(providers, kind.value, onSelected, providers) }
    // Case-insensitive substring match on the id. A search made only of spaces trims to "" and
    // matches every model.
    val shownModels = models.value.filter { it.id.contains(modelSearch.value.trim(), ignoreCase = true) }
    // Keyed by list contents (List equality), so a recomposition that yields the same filtered
    // models reuses the item.
    val modelItem = remember(shownModels) { AgentScreenItem(shownModels, model, modelSearch, showModels) }
    // Recreated on every recomposition.
    val discover = DiscoverModelsAction(
        context, scope, apiKey, newApiKey, kind, status, statusOk, statusProviderMessage, newKeyVisible, showModels,
        DiscoverModelsRef(viewModel), AddApiKeyRef(viewModel), GetSavedApiKeyRef(viewModel), isDiscovering,
        baseUrl, model, dshApi, order, fallbacks, models, newKeyName, savedKeys,
    )
    // Claude takes a token label instead of an API key and gets no find-models button.
    val isClaude = kind.value == ProviderKind.CLAUDE
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(stringResource(R.string.agent_provider_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        items(providers.size, itemContent = providerItems.itemContent)
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With a fixed base URL the field is hidden, but the default or saved value is
                // still passed to discovery and validation.
                if (!kind.value.fixedBaseUrl) {
                    OutlinedTextField(baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.provider_base_url)) })
                }
                // Provider order and fallbacks are shown only for OpenRouter, yet both states are
                // passed to discovery and validation for every provider.
                if (kind.value == ProviderKind.OPENROUTER) {
                    OutlinedTextField(order.value, { order.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.st_provider_order)) })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(fallbacks.value, { fallbacks.value = it })
                        Text(stringResource(R.string.st_allow_provider_fallbacks))
                    }
                }
                Text(stringResource(R.string.st_saved_api_keys), fontWeight = FontWeight.SemiBold)
            }
        }
        // Key ids serve as item keys. Activating or removing replaces savedKeys with the list the
        // call returns.
        items(savedKeys.value.size, key = { savedKeys.value[it].id }) { index ->
            SavedKeyRow(savedKeys.value[index], keyStatuses.value[savedKeys.value[index].id],
                { savedKeys.value = ActivateApiKeyRef(viewModel)(kind.value, it) }, { savedKeys.value = RemoveApiKeyRef(viewModel)(kind.value, it) })
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val keyLabel = if (isClaude) R.string.provider_claude_token else R.string.provider_api_key
                OutlinedTextField(newApiKey.value, { newApiKey.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(keyLabel)) })
                OutlinedTextField(newKeyName.value, { newKeyName.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.provider_key_name)) })
                Row {
                    // Both fields are cleared right away, whatever the add returned.
                    TextButton(onClick = {
                        savedKeys.value = AddApiKeyRef(viewModel)(kind.value, newApiKey.value, newKeyName.value)
                        newApiKey.value = ""
                        newKeyName.value = ""
                    }) { Text(stringResource(R.string.provider_add_key)) }
                    if (!isClaude) TextButton(onClick = discover, enabled = !isDiscovering.value) { Text(stringResource(R.string.provider_find_models)) }
                }
                Text("${stringResource(R.string.st_model)}: ${model.value}")
                status.value?.let { Text(it, color = if (statusOk.value) pocketGreen else MaterialTheme.colorScheme.error) }
                statusProviderMessage.value?.let { Text(it, fontSize = 12.sp) }
                Row {
                    // Disabled while isValidating is set; the same state is handed to
                    // runProviderValidation.
                    Button(enabled = !isValidating.value, onClick = {
                        scope.launch {
                            // A blank field means the key getSavedApiKey returns is the one
                            // validated.
                            apiKey.value = newApiKey.value.trim().ifBlank { viewModel.getSavedApiKey(kind.value) }
                            runProviderValidation(
                                context, viewModel::saveProvider, ValidateProviderRef(viewModel),
                                context.getString(R.string.rt_api_connection_verified), context.getString(R.string.provider_active_connection),
                                isValidating, savedKeys, keyStatuses, status, statusOk, kind, baseUrl, model, dshApi, order, fallbacks,
                                apiKey, models, statusProviderMessage,
                            )
                            // Reloaded once validation has finished, so the rows show whatever it
                            // saved.
                            savedKeys.value = viewModel.getSavedApiKeys(kind.value)
                            // The typed key is cleared only when it is now the saved key, so a key
                            // that was not saved stays in the field.
                            if (viewModel.getSavedApiKey(kind.value) == apiKey.value) newApiKey.value = ""
                        }
                    }) { Text(stringResource(R.string.provider_save_continue)) }
                    TextButton(onClick = PingApiRef(viewModel)) { Text(stringResource(R.string.ws_ping_api)) }
                }
                state.message?.let { Text(it, fontSize = 12.sp) }
            }
        }
        // The search field, the matching models and the custom-id button appear only while the
        // list is open.
        if (showModels.value) {
            item { OutlinedTextField(modelSearch.value, { modelSearch.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.provider_search_models)) }) }
            items(shownModels.size) { modelItem(this, it) }
            // The trimmed search text can be picked as the model id even when no discovered model
            // matches it.
            if (modelSearch.value.isNotBlank()) item {
                TextButton(onClick = SelectModelAction({ model.value = it }, DiscoveredModel(modelSearch.value.trim()), status, modelSearch, showModels)) {
                    Text(stringResource(R.string.st_use_custom_model_id))
                }
            }
        }
    }
}

/**
 * Shows one saved key. Tapping the row or its radio button activates it, and the delete icon
 * removes it. The status line joins the non-null badge fallback, message and provider message with
 * " · ", and is green only when ok.
 */
@Composable
private fun SavedKeyRow(key: ApiKeyInfo, status: KeyConnectionStatus?, onActivate: (String) -> Unit, onRemove: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onActivate(key.id) }, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(key.isActive, { onActivate(key.id) })
        Column(Modifier.weight(1f)) {
            Text(key.label, fontWeight = FontWeight.SemiBold)
            Text(key.maskedKey, fontSize = 12.sp)
            status?.let {
                val text = listOfNotNull(it.badgeFallback, it.message, it.providerMessage).joinToString(" · ")
                Text(text, fontSize = 12.sp, color = if (it.ok) pocketGreen else MaterialTheme.colorScheme.error)
            }
        }
        IconButton(onClick = { onRemove(key.id) }) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.fm_delete)) }
    }
}
