/*
 * Builds the app's root screen: a bottom navigation bar over whichever tab is selected, plus the
 * projects list and settings screens. The whole UI state is collected once here and passed down
 * with the view model to every tab, so each tab draws from the same snapshot. The selected tab
 * survives activity recreation. The Android tab is offered only when the active project is an
 * Android project. Tab content calls back here to switch tabs, for instance after opening a
 * project or running chat code in the terminal.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Difference
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.R
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.ui.theme.AppThemeMode

/** The tabs of the bottom bar, in order. */
enum class AppTab(val labelRes: Int, val icon: ImageVector) {
    /**
     * Declaration order is the order of items in the bottom bar, since the bar walks entries.
     */
    PROJECTS(R.string.tab_projects, Icons.Default.Folder),
    FILES(R.string.tab_files, Icons.Default.Description),
    TERMINAL(R.string.tab_terminal, Icons.Default.Terminal),
    CHAT(R.string.tab_chat, Icons.Default.Forum),
    AGENT(R.string.tab_agent, Icons.Default.SmartToy),
    CHANGES(R.string.tab_changes, Icons.Default.Difference),
    SETTINGS(R.string.tab_settings, Icons.Default.Settings),
    ANDROID(R.string.android_dashboard, Icons.Default.Android),
}

/** Language tags offered in settings; blank follows the system. */
private val LANGUAGES = listOf("" to null, "en" to "English")

@Composable
fun PocketDevApp(viewModel: MainViewModel) {
    // Every new state value recomposes this screen and the tab below it.
    val state by viewModel.state.collectAsState()
    // Kept with rememberSaveable, so the chosen tab survives rotation; a fresh start lands on
    // Projects.
    var tab by rememberSaveable { mutableStateOf(AppTab.PROJECTS) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Keeps every tab except Android, which stays only when an active project exists
                // and its kind is ANDROID. Labels are tiny and single-line so up to eight tabs
                // share the bar without wrapping.
                AppTab.entries.filter { it != AppTab.ANDROID || state.activeProject?.kind == ProjectKind.ANDROID }.forEach { item ->
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { tab = item },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(stringResource(item.labelRes), fontSize = 9.sp, letterSpacing = 0.sp, maxLines = 1, softWrap = false) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                // Opening a project jumps to the Files tab.
                AppTab.PROJECTS -> ProjectsTab(viewModel, state) { tab = AppTab.FILES }
                AppTab.FILES -> FilesTab(viewModel, state)
                AppTab.TERMINAL -> TerminalTab(viewModel, state)
                // Chat hands back a code string or null. A non-null string is run as a terminal
                // command, and in both cases the view switches to Terminal.
                AppTab.CHAT -> ChatTab(viewModel, state) { code -> code?.let(viewModel::runTerminalCommand); tab = AppTab.TERMINAL }
                AppTab.AGENT -> AgentTab(viewModel, state)
                AppTab.CHANGES -> ChangesTab(viewModel, state)
                AppTab.SETTINGS -> SettingsTab(viewModel, state)
                // The dashboard's callback also switches to Files.
                AppTab.ANDROID -> AndroidDashboardTab(viewModel, state) { tab = AppTab.FILES }
            }
        }
    }
}

@Composable
private fun ProjectsTab(viewModel: MainViewModel, state: AppUiState, onOpened: () -> Unit) {
    // Keyed on the whole state, so the item builder is rebuilt on each state change. Opening a
    // project also calls onOpened to switch tabs, while rename and delete pass the project's id.
    val items = remember(viewModel, state) {
        ProjectListItem(state.projects, state, { viewModel.openProject(it); onOpened() }, { project, name -> viewModel.renameProject(project.id, name) }, { viewModel.deleteProject(it.id) })
    }
    // Plain remember, not saveable, so the dialog is closed again after the activity is recreated.
    val showGitHubDialog = remember { mutableStateOf(false) }
    if (showGitHubDialog.value) GitHubDialog(viewModel, state, showGitHubDialog)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(stringResource(R.string.projects_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        item { ProjectSourceControls(viewModel, state) }
        item { NewAndroidProjectButton(viewModel) }
        item {
            // Disabled while a clone runs. The label reads as browse once connected and as connect
            // otherwise.
            TextButton(onClick = { showGitHubDialog.value = true }, enabled = !state.gitCloneRunning) {
                Text(stringResource(if (state.gitHubAuthStatus == GitHubAuthStatus.CONNECTED) R.string.projects_browse_repositories else R.string.projects_connect_github))
            }
        }
        // With no projects, an explanation is shown; the items call below then adds zero rows.
        if (state.projects.isEmpty()) {
            item { Text(stringResource(R.string.projects_empty_title), fontWeight = FontWeight.SemiBold) }
            item { Text(stringResource(R.string.projects_empty_desc), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Rows are keyed by project id, so a rename or deletion keeps each row's identity tied to
        // its project rather than its position.
        items(state.projects.size, key = { state.projects[it].id }, itemContent = items.itemContent)
    }
}

@Composable
private fun SettingsTab(viewModel: MainViewModel, state: AppUiState) {
    // Callback objects are built once per view model, so the radio rows get stable handlers.
    val setThemeMode = remember(viewModel) { SetThemeModeRef(viewModel) }
    val setLanguage = remember(viewModel) { SetLanguageRef(viewModel) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The icon shows the mode a tap switches to: a sun in dark mode and a moon otherwise,
            // matching toggleTheme's treatment of system mode as light.
            IconButton(onClick = remember(viewModel) { ToggleThemeRef(viewModel) }) {
                Icon(
                    if (state.themeMode == AppThemeMode.DARK) Icons.Default.LightMode else Icons.Default.DarkMode,
                    contentDescription = stringResource(R.string.theme_toggle),
                )
            }
        }
        Text(stringResource(R.string.settings_appearance), fontWeight = FontWeight.SemiBold)
        // Each triple is a mode with its title and subtitle strings; a row is selected when its
        // mode equals the current one.
        listOf(
            Triple(AppThemeMode.SYSTEM, R.string.theme_system, R.string.theme_system_subtitle),
            Triple(AppThemeMode.LIGHT, R.string.theme_light, R.string.theme_light_subtitle),
            Triple(AppThemeMode.DARK, R.string.theme_dark, R.string.theme_dark_subtitle),
        ).forEach { (mode, title, subtitle) ->
            SettingsChoice(stringResource(title), stringResource(subtitle), state.themeMode == mode) { setThemeMode(mode) }
        }
        Text(stringResource(R.string.settings_language), fontWeight = FontWeight.SemiBold)
        // An entry with no display name shows the localized system-default label. Selection
        // compares the stored tag with the entry's tag.
        LANGUAGES.forEach { (tag, name) ->
            SettingsChoice(name ?: stringResource(R.string.language_system_default), null, state.language == tag) { setLanguage(tag) }
        }
        RuntimeSettings(viewModel, state)
        AppUpdateSection(viewModel, state)
        AntigravitySection(viewModel, state)
    }
}

@Composable
private fun SettingsChoice(title: String, subtitle: String?, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio button share one handler, so tapping anywhere on the row selects it.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Column {
            Text(title)
            subtitle?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
