/*
 * Drives the agy command-line tool for Antigravity: Google sign-in, sign-out, the model list, the
 * model and effort choices, and headless chat prompts. Sign-in takes two steps.
 * startAntigravityLogin spawns agy, picks Google from its menu and keeps the live process in
 * antigravityLoginProcess. submitAntigravityCode then feeds the pasted code to that same process
 * and waits for the signed-in screen. Each step publishes an AntigravityAuthState through setAuth:
 * first a STARTING or COMPLETING state on the caller's thread, then the outcome computed on the IO
 * dispatcher. Sign-in, logout and the model list all run agy in the folder agyFolder returns.
 */
package com.drarero.mh.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.runtime.AntigravityAuthState
import com.drarero.mh.runtime.AntigravityAuthStatus
import com.drarero.mh.runtime.AntigravityParsedEvent
import com.drarero.mh.runtime.NativeSpawnProcess
import com.drarero.mh.runtime.extractGoogleOAuthUrl
import com.drarero.mh.runtime.extractSignedInEmail
import com.drarero.mh.runtime.isSignedInScreen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The allowed effort values, in the order AntigravitySection pairs them with its labels;
 * setAntigravityEffort ignores any other value.
 */
internal val ANTIGRAVITY_EFFORTS = listOf("low", "medium", "high")

/** The folder agy runs in for sign-in, logout and the model list. */
private fun MainViewModel.agyFolder(): File = File(getApplication<Application>().filesDir, "workspaces/terminal")

/**
 * Replaces only the auth part of the UI state and keeps every other field.
 */
private fun MainViewModel.setAuth(auth: AntigravityAuthState) = _state.update { it.copy(antigravityAuth = auth) }

/**
 * Builds an ERROR state whose message is the string resource formatted with args.
 */
private fun MainViewModel.authError(id: Int, vararg args: Any) = AntigravityAuthState(AntigravityAuthStatus.ERROR, message = str(id, *args))

/** The CLI's own last words, e.g. why it refused a code. */
private fun lastLine(text: String) = text.lines().lastOrNull(String::isNotBlank)?.trim().orEmpty()

/**
 * Error state quoting the last non-blank line agy printed after offset from, so text already
 * handled, such as the menu, is not quoted again.
 */
private fun MainViewModel.endedEarly(process: NativeSpawnProcess, from: Int = 0): AntigravityAuthState =
    authError(R.string.rt_agy_closed_early, lastLine(antigravity.output(process).drop(from)))

/**
 * Builds the SIGNED_IN state; a blank or missing email falls back to the generic connected message
 * and leaves accountEmail null.
 */
private fun MainViewModel.signedIn(screen: String): AntigravityAuthState {
    val email = extractSignedInEmail(screen)?.takeIf(String::isNotBlank)
    val message = email?.let { str(R.string.rt_agy_connected_as, it) } ?: str(R.string.rt_agy_google_connected)
    return AntigravityAuthState(AntigravityAuthStatus.SIGNED_IN, message = message, accountEmail = email)
}

/** Runs agy, chooses the Google login and shows its sign-in URL; a session already signed in ends signed in. */
internal fun MainViewModel.startAntigravityLogin() {
    // A login process left from an earlier attempt is killed before a new one starts, so it does
    // not linger.
    antigravityLoginProcess?.destroy()
    setAuth(AntigravityAuthState(AntigravityAuthStatus.STARTING, message = str(R.string.rt_agy_starting)))
    viewModelScope.launch {
        setAuth(withContext(Dispatchers.IO) {
            runCatching {
                // start returning null means agy is not installed, and the user is told to install
                // it first.
                val process = antigravity.start(agyFolder(), emptyList()) ?: return@runCatching authError(R.string.rt_agy_install_first)
                // Stored before any waiting so a later submit, logout or new login can reach or
                // kill this process.
                antigravityLoginProcess = process
                // Waits from offset 0 for either the login menu or a screen showing a session
                // already signed in; null means agy ended first.
                val menu = antigravity.await(process, 0) { it.contains("Select login method", ignoreCase = true) || isSignedInScreen(it) }
                    ?: return@runCatching endedEarly(process)
                // Already signed in: no code is needed, so the process is ended at once.
                if (isSignedInScreen(menu)) {
                    process.destroy()
                    return@runCatching signedIn(menu)
                }
                // Finds the menu number of the Google entry; a line "2. Sign in with Google" gives
                // "2". When no numbered Google line matches, the word google is sent instead.
                val choice = Regex("""(\d+)\W[^\n]*Google""", RegexOption.IGNORE_CASE).find(menu)?.groupValues?.get(1) ?: "google"
                antigravity.send(process, choice)
                // Posted from the IO context as an intermediate step; the final setAuth around
                // this block replaces it.
                setAuth(AntigravityAuthState(AntigravityAuthStatus.STARTING, message = str(R.string.rt_agy_oauth_selected)))
                // Waits for the whole URL: the text after it has begun.
                val prompt = antigravity.await(process, menu.length) { text ->
                    extractGoogleOAuthUrl(text)?.let { text.substringAfter(it).firstOrNull()?.isWhitespace() } == true
                } ?: return@runCatching endedEarly(process, menu.length)
                // Reached only once a complete URL has been seen, so extracting it again from the
                // same text yields that URL.
                AntigravityAuthState(AntigravityAuthStatus.AWAITING_CODE, extractGoogleOAuthUrl(prompt), str(R.string.rt_agy_paste_code))
            }.getOrElse { authError(R.string.rt_agy_sign_in_failed, it.message.orEmpty()) }
        })
    }
}

/** Pastes the code into the waiting sign-in; signed in once agy shows its signed-in screen. */
internal fun MainViewModel.submitAntigravityCode(code: String) {
    val auth = _state.value.antigravityAuth
    // A code is sent only while the stored process is alive and the state still awaits a code;
    // otherwise the session is reported expired and nothing is sent.
    val process = antigravityLoginProcess?.takeIf { it.isAlive && auth.status == AntigravityAuthStatus.AWAITING_CODE }
        ?: return setAuth(authError(R.string.rt_agy_session_expired))
    setAuth(auth.copy(status = AntigravityAuthStatus.COMPLETING, message = str(R.string.rt_agy_completing)))
    viewModelScope.launch {
        setAuth(withContext(Dispatchers.IO) {
            runCatching {
                // The output length before sending marks where agy's reply begins, so the wait and
                // any error quote look only at new text.
                val from = antigravity.output(process).length
                antigravity.send(process, code.trim())
                // Waits, with a limit of 60_000, for the signed-in screen in the new output only.
                val screen = antigravity.await(process, from, 60_000) { isSignedInScreen(it) }
                // The process is ended and forgotten whether or not sign-in succeeded, so a
                // rejected code needs a fresh login.
                process.destroy()
                antigravityLoginProcess = null
                screen?.let { signedIn(it) }
                    ?: authError(R.string.rt_agy_sign_in_failed, lastLine(antigravity.output(process).drop(from)))
            }.getOrElse { authError(R.string.rt_agy_sign_in_failed, it.message.orEmpty()) }
        })
    }
}

/** `agy logout` removes the stored Google credential. */
internal fun MainViewModel.logoutAntigravity() {
    // Any sign-in in progress is ended before logging out.
    antigravityLoginProcess?.destroy()
    antigravityLoginProcess = null
    // Kept so that a failed logout restores the prior status and changes only the message.
    val before = _state.value.antigravityAuth
    setAuth(before.copy(message = str(R.string.rt_agy_signing_out)))
    viewModelScope.launch {
        setAuth(withContext(Dispatchers.IO) {
            // A thrown error becomes the pair (1, message) so it takes the failure branch below;
            // run returning null means agy is missing.
            val result = runCatching { antigravity.run(agyFolder(), listOf("logout")) }.getOrElse { 1 to it.message.orEmpty() }
            when {
                result == null -> authError(R.string.rt_agy_install_first)
                // Exit code 0 gives a default AntigravityAuthState, the same one AppUiState starts
                // with, carrying the signed-out message.
                result.first == 0 -> AntigravityAuthState(message = str(R.string.rt_agy_signed_out))
                else -> before.copy(message = str(R.string.rt_agy_logout_failed, lastLine(result.second)))
            }
        })
    }
}

/** The models `agy models` lists, one a line. */
internal fun MainViewModel.refreshAntigravityModels() {
    viewModelScope.launch {
        val result = withContext(Dispatchers.IO) {
            runCatching { antigravity.run(agyFolder(), listOf("models")) }.getOrElse { 1 to it.message.orEmpty() }
        }
        // Only the output of a run that exits with 0 becomes a list. Lines are trimmed and kept
        // when non-empty and free of spaces, so "model-a" is kept and "Available models:" is
        // dropped.
        val models = result?.takeIf { it.first == 0 }?.second?.lines()?.map(String::trim)?.filter { it.isNotEmpty() && ' ' !in it }
        // Picks the message to show; null means the list is fine and the existing message stays.
        val message = when {
            result == null -> str(R.string.rt_agy_install_first)
            models == null -> str(R.string.vm_antigravity_list_models_failed, lastLine(result.second))
            models.isEmpty() -> str(R.string.vm_antigravity_no_models)
            else -> null
        }
        // On failure the previous model list is kept rather than cleared.
        _state.update { it.copy(antigravityModels = models ?: it.antigravityModels, message = message ?: it.message) }
    }
}

internal fun MainViewModel.setAntigravityModel(model: String) {
    // Stored in preferences first, then mirrored into the state.
    preferences.antigravityModel = model
    _state.update { it.copy(antigravityModel = model) }
}

internal fun MainViewModel.setAntigravityEffort(effort: String) {
    // Unknown values are ignored, leaving both the preference and the state unchanged.
    if (effort !in ANTIGRAVITY_EFFORTS) return
    preferences.antigravityEffort = effort
    _state.update { it.copy(antigravityEffort = effort) }
}

/**
 * Runs a chat prompt with agy headless in the workspace, with the chosen model and effort, continuing the chat's
 * conversation; the answer goes to onText and each tool step to onStep. Blocks until agy ends.
 */
internal fun MainViewModel.runAntigravityPrompt(chatId: String, workspace: File, prompt: String, onText: (String) -> Unit, onStep: (String) -> Unit) {
    // The conversation id agy reports is saved per chat under this key and passed back on the next
    // prompt, so a chat continues the same agy conversation; null starts a new one.
    val key = "agy_conversation_$chatId"
    val state = _state.value
    // Set once any text has streamed; the Result branch uses it to tell whether the full response
    // would repeat it.
    var answered = false
    val exitCode = antigravity.runTask(workspace, prompt, state.antigravityModel, state.antigravityEffort, preferences.prefs.getString(key, null)) { event ->
        when (event) {
            is AntigravityParsedEvent.Initialized -> preferences.prefs.edit().putString(key, event.conversationId).apply()
            is AntigravityParsedEvent.Text -> onText(event.value).also { answered = true }
            is AntigravityParsedEvent.ToolStarted -> onStep("${event.name}: ${event.detail}")
            is AntigravityParsedEvent.ToolCompleted -> onStep("${event.name}: ${event.detail}")
            // The whole answer again, used only when no text streamed; an error is always shown.
            is AntigravityParsedEvent.Result -> (if (answered) event.error else event.response ?: event.error)?.let(onText)
        }
    }
    // A null exit code means agy could not be run, and an explanation goes into the answer
    // instead.
    if (exitCode == null) onText(str(R.string.rt_agy_install_first))
}
