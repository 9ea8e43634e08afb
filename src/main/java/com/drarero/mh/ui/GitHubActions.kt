/*
 * Runs the GitHub CLI through the installed runtime to sign in with gh's device-code flow, check
 * the account, list and clone repositories and sign out, and reports each step in the gitHub
 * fields of _state. Each gh run started here goes through startGitHubCli with prompts switched off
 * and writes its output to a cache log file, which the caller reads back with readTailText and
 * then deletes. The sign-in keeps its process in gitHubLoginProcess. continueGitHubLogin writes to
 * that process, cancelGitHubLogin and a new start destroy it, and the sign-in coroutine compares
 * against it to notice when it has been replaced. After a successful sign-in or a refresh,
 * loadGitHubRepositories confirms the login and fills the repository list.
 */
package com.drarero.mh.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.network.GitHubRepository
import com.drarero.mh.runtime.RuntimeInstaller
import com.drarero.mh.runtime.readTailText
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val GH = "/root/.local/bin/gh"
private const val GH_BUNDLE = "gh"
private const val GH_NAME = "GitHub CLI"
/**
 * Turns off gh's interactive prompts and update notices and git's terminal credential prompt, so a
 * gh run does not stop to wait for typed input.
 */
private val GH_ENVIRONMENT = mapOf("GH_PROMPT_DISABLED" to "1", "GH_NO_UPDATE_NOTIFIER" to "1", "GIT_TERMINAL_PROMPT" to "0")
/**
 * Matches text such as one-time code: ABCD-1234 and captures ABCD-1234.
 */
private val DEVICE_CODE = Regex("""one-time code: ([A-Z0-9]{4}-[A-Z0-9]{4})""")
private val VERIFICATION_URL = Regex("""https://github\.com/login/device""")
/**
 * Any HTTP status mention, such as HTTP 401, anywhere in the output.
 */
private val HTTP_ERROR = Regex("""HTTP \d{3}""")

/** The one-time code and verification URL that `gh auth login --web` prints, once both are there. */
internal fun parseGitHubDeviceCode(output: String): Pair<String, String>? {
    // Returns null until both the code and the URL are in the output, so the sign-in poll keeps
    // waiting if gh prints them in separate writes.
    val code = DEVICE_CODE.find(output)?.groupValues?.get(1) ?: return null
    return VERIFICATION_URL.find(output)?.let { code to it.value }
}

/** The array printed by `gh repo list --json nameWithOwner,description,isPrivate`. */
internal fun parseGitHubRepositories(output: String): List<GitHubRepository> {
    // Slices from the first [ to the last ] to skip any text around the JSON. Without brackets,
    // substring throws, and loadGitHubRepositories reports that through onFailure.
    val array = JSONArray(output.substring(output.indexOf('['), output.lastIndexOf(']') + 1))
    return List(array.length()) { index ->
        val item = array.getJSONObject(index)
        // A missing description becomes an empty string, and a missing isPrivate becomes false.
        GitHubRepository(item.getString("nameWithOwner"), item.optString("description"), item.optBoolean("isPrivate"))
    }
}

/** The message for a sign-in that gh ended with a nonzero exit. */
internal fun MainViewModel.gitHubLoginFailure(exit: Int, output: String): String {
    val lastLine = output.lineSequence().lastOrNull(String::isNotBlank)?.trim()
    // The checks run in order. Any mention of expiry wins, then an HTTP status anywhere in the
    // output is reported with the last non-blank line, then that line alone, and output with no
    // non-blank line falls back to the exit code.
    return when {
        output.contains("expired", ignoreCase = true) -> str(R.string.rt_gh_code_expired)
        lastLine != null && HTTP_ERROR.containsMatchIn(output) -> str(R.string.rt_gh_http_error, lastLine)
        lastLine != null -> str(R.string.vm_github_signin_failed, lastLine)
        else -> str(R.string.vm_github_signin_failed_exit, exit)
    }
}

/**
 * Requires both the runtime and a recorded gh bundle version.
 */
private fun MainViewModel.gitHubCliInstalled(): Boolean = installer.isInstalled() && installer.installedVersion(GH_BUNDLE) != null

/** Installs the runtime when it is missing and the gh bundle, with progress, before gh is first used. */
private suspend fun MainViewModel.ensureGitHubCli() {
    if (gitHubCliInstalled()) return
    _state.update { it.copy(installDetail = str(R.string.rt_install_downloading_github_cli), installProgress = null, installProgressFraction = 0f) }
    try {
        // One listener, with fresh Ref holders, serves both bundle installs.
        val onProgress = installProgressListener(this, Ref.LongRef(), Ref.LongRef(), Ref.ObjectRef())
        // The core runtime is installed first, and only when it is missing.
        if (!installer.isInstalled()) installer.installBundle(RuntimeInstaller.CORE_BUNDLE, str(R.string.runtime_setup_core_runtime), onProgress)
        installer.installBundle(GH_BUNDLE, GH_NAME, onProgress)
    } finally {
        // Clears the progress fields even when an install throws, and the exception still reaches
        // the caller.
        _state.update { it.copy(installDetail = null, installProgress = null) }
    }
}

private fun MainViewModel.startGitHubCli(args: List<String>, logFile: File): Process {
    val runtime = installer.installedRuntime()
    // filesDir/workspaces is created if missing and passed to installer.process together with gh's
    // environment.
    val workspaces = File(getApplication<Application>().filesDir, "workspaces").also(File::mkdirs)
    return installer.process(runtime.proot, runtime.rootfs, workspaces, GH_ENVIRONMENT, listOf(GH) + args, logFile = logFile)
}

internal fun MainViewModel.runGitHubCli(args: List<String>): Pair<Int, String> {
    // nanoTime keeps each run's log file separate.
    val logFile = File(getApplication<Application>().cacheDir, "gh-${System.nanoTime()}.log")
    return try {
        // Blocks the calling thread until gh exits, then reads at most the last 256 KiB of its
        // log. The callers here run on Dispatchers.IO.
        startGitHubCli(args, logFile).waitFor() to readTailText(logFile, 256 * 1024)
    } finally {
        // The log is deleted even if starting gh or waiting for it throws.
        logFile.delete()
    }
}

/** The signed-in account's login as GitHub reports it, or null when gh is not signed in. */
private fun MainViewModel.gitHubAccountLogin(): String? {
    val (exit, output) = runGitHubCli(listOf("api", "user"))
    if (exit != 0) return null
    // Parsing starts at the first { to skip any text before the JSON, and a blank login counts as
    // unknown.
    return JSONObject(output.substring(output.indexOf('{'))).optString("login").ifBlank { null }
}

internal fun MainViewModel.startGitHubLogin() {
    // Clearing the field before destroy makes the earlier run fail its identity checks, so it
    // stops writing state.
    gitHubLoginProcess?.let { gitHubLoginProcess = null; it.destroy() }
    _state.update {
        it.copy(
            gitHubAuthStatus = GitHubAuthStatus.STARTING,
            gitHubUserCode = null,
            gitHubVerificationUrl = null,
            gitHubMessage = str(R.string.vm_github_preparing_signin),
        )
    }
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            val logFile = File(getApplication<Application>().cacheDir, "gh-login-${System.nanoTime()}.log")
            try {
                ensureGitHubCli()
                val process = startGitHubCli(listOf("auth", "login", "--hostname", "github.com", "--git-protocol", "https", "--web"), logFile)
                // Published so that continueGitHubLogin and cancelGitHubLogin can reach this run.
                gitHubLoginProcess = process
                var device = parseGitHubDeviceCode(readTailText(logFile, 64 * 1024))
                // Polls the last 64 KiB of the log every 100 ms until the code shows up or gh
                // exits.
                while (device == null && process.isAlive) {
                    delay(100)
                    device = parseGitHubDeviceCode(readTailText(logFile, 64 * 1024))
                }
                // The code is shown only if this run is still the current one.
                if (device != null && gitHubLoginProcess === process) {
                    _state.update {
                        it.copy(
                            gitHubAuthStatus = GitHubAuthStatus.AWAITING_USER,
                            gitHubUserCode = device.first,
                            gitHubVerificationUrl = device.second,
                            gitHubMessage = str(R.string.vm_github_enter_code, device.first, device.second),
                        )
                    }
                }
                // Waits until gh exits, whether it finished, failed, or was destroyed by a cancel
                // or a new start.
                val exit = process.waitFor()
                // A cancel or a new code has replaced this run.
                if (gitHubLoginProcess !== process) return@withContext
                // From here on, continue and cancel do nothing for this run.
                gitHubLoginProcess = null
                if (exit != 0) {
                    val message = gitHubLoginFailure(exit, readTailText(logFile, 64 * 1024))
                    _state.update { it.copy(gitHubAuthStatus = GitHubAuthStatus.ERROR, gitHubUserCode = null, gitHubMessage = message) }
                    return@withContext
                }
                // A nonzero api exit or a blank login still leaves the state CONNECTED, with the
                // account-unknown message.
                val login = gitHubAccountLogin()
                _state.update {
                    it.copy(
                        gitHubAuthStatus = GitHubAuthStatus.CONNECTED,
                        gitHubAccount = login,
                        gitHubUserCode = null,
                        gitHubVerificationUrl = null,
                        gitHubMessage = login?.let { name -> str(R.string.vm_github_connected_as, name) } ?: str(R.string.vm_github_account_unknown),
                    )
                }
                // Runs in the same IO context, and on success its repository count replaces the
                // connected message.
                loadGitHubRepositories()
            } catch (t: Throwable) {
                // Also catches install failures, showing the exception text or, when it has none,
                // its class name.
                val message = str(R.string.rt_gh_sign_in_failed, t.message ?: t.javaClass.simpleName)
                _state.update { it.copy(gitHubAuthStatus = GitHubAuthStatus.ERROR, gitHubUserCode = null, gitHubMessage = message) }
            } finally {
                // Runs on every path, early returns included.
                logFile.delete()
            }
        }
    }
}

/** Sends the Enter that gh waits for after showing the code; gh then completes the sign-in. */
internal fun MainViewModel.continueGitHubLogin() {
    val process = gitHubLoginProcess ?: return
    viewModelScope.launch {
        // Write errors, such as after gh has exited, are ignored.
        withContext(Dispatchers.IO) { runCatching { process.outputStream.run { write('\n'.code); flush() } } }
    }
}

internal fun MainViewModel.cancelGitHubLogin() {
    val process = gitHubLoginProcess ?: return
    // Cleared before destroy, so the login coroutine returns on its identity check instead of
    // reporting the killed process as an error.
    gitHubLoginProcess = null
    process.destroy()
    _state.update {
        it.copy(
            gitHubAuthStatus = GitHubAuthStatus.DISCONNECTED,
            gitHubUserCode = null,
            gitHubVerificationUrl = null,
            gitHubMessage = str(R.string.rt_gh_cancelled),
        )
    }
}

internal fun MainViewModel.generateNewGitHubCode() {
    startGitHubLogin()
    // Runs after startGitHubLogin has set its preparing message, and replaces it until the new
    // code is shown.
    _state.update { it.copy(gitHubMessage = str(R.string.vm_github_new_code)) }
}

internal fun MainViewModel.refreshGitHubRepositories() {
    _state.update { it.copy(gitHubMessage = str(R.string.vm_loading_repositories)) }
    viewModelScope.launch { withContext(Dispatchers.IO) { loadGitHubRepositories() } }
}

/** Checks the account and lists its repositories; without a signed-in gh the state turns DISCONNECTED, unless a sign-in is under way. */
private fun MainViewModel.loadGitHubRepositories() {
    runCatching {
        // Without the CLI no gh command runs, and the account counts as signed out.
        val login = if (gitHubCliInstalled()) gitHubAccountLogin() else null
        if (login == null) {
            // Read before the update so that the connect-again message appears only after a
            // connection is lost.
            val wasConnected = _state.value.gitHubAuthStatus == GitHubAuthStatus.CONNECTED
            _state.update {
                // While a sign-in is starting or waiting for the user, the state is left as it is,
                // so a code on screen is not wiped.
                if (it.gitHubAuthStatus == GitHubAuthStatus.STARTING || it.gitHubAuthStatus == GitHubAuthStatus.AWAITING_USER) it else it.copy(
                    gitHubAuthStatus = GitHubAuthStatus.DISCONNECTED,
                    gitHubAccount = null,
                    gitHubRepositories = emptyList(),
                    gitHubMessage = if (wasConnected) str(R.string.vm_github_connect_again) else null,
                )
            }
            return
        }
        // Lists at most 200 repositories.
        val (exit, output) = runGitHubCli(listOf("repo", "list", "--json", "nameWithOwner,description,isPrivate", "--limit", "200"))
        // A nonzero exit throws with gh's last non-blank line, which onFailure then shows.
        check(exit == 0) { output.lineSequence().lastOrNull(String::isNotBlank) ?: str(R.string.vm_github_signin_failed_exit, exit) }
        val repositories = parseGitHubRepositories(output)
        val count = getApplication<Application>().resources.getQuantityString(R.plurals.vm_repositories_available, repositories.size, repositories.size)
        _state.update {
            it.copy(gitHubAuthStatus = GitHubAuthStatus.CONNECTED, gitHubAccount = login, gitHubRepositories = repositories, gitHubMessage = count)
        }
    }.onFailure { error ->
        _state.update { it.copy(gitHubMessage = str(R.string.vm_github_repos_failed, error.message ?: error.javaClass.simpleName)) }
    }
}

internal fun MainViewModel.cloneGitHubRepository(repository: GitHubRepository) {
    // gitCloneRunning is set before the coroutine starts, so a second call returns here until the
    // clone finishes.
    if (_state.value.gitCloneRunning) return
    _state.update { it.copy(gitCloneRunning = true, message = null) }
    viewModelScope.launch {
        val name = repository.nameWithOwner
        val result = withContext(Dispatchers.IO) { cloneGitRepositoryResult(true, name, "https://github.com/$name.git", null) }
        result.onSuccess(::addProject)
        val message = result.fold({ str(R.string.vm_repository_cloned, it.name) }, { str(R.string.vm_clone_failed, it.message.orEmpty()) })
        // Both outcomes clear the running flag and installDetail.
        _state.update { it.copy(gitCloneRunning = false, installDetail = null, message = message) }
    }
}

internal fun MainViewModel.disconnectGitHub() {
    // Captured before the coroutine starts and handed to disconnectGitHubResult.
    val login = _state.value.gitHubAccount
    _state.update { it.copy(gitHubMessage = str(R.string.vm_github_signing_out)) }
    viewModelScope.launch {
        val result = withContext(Dispatchers.IO) { disconnectGitHubResult(login) }
        _state.update {
            // Success clears the account, the repositories and the message, while a failure keeps
            // the connection state and only shows the error.
            result.fold(
                { _ -> it.copy(gitHubAuthStatus = GitHubAuthStatus.DISCONNECTED, gitHubAccount = null, gitHubRepositories = emptyList(), gitHubMessage = null) },
                { error -> it.copy(gitHubMessage = error.message ?: str(R.string.vm_github_logout_failed)) },
            )
        }
    }
}
