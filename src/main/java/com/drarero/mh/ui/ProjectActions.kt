/*
 * Keeps the list of projects and each project's workspace folder under the app's files directory,
 * covering create, rename, delete, open, ZIP import and public HTTPS Git clone. Changes to the
 * list pass through saveProjects, which writes preferences and then publishes to the shared
 * _state. New projects pass through addProject, which saves them and then opens them. Opening
 * clears the tree and then loads the project's build record, terminal and files. Every workspace
 * path is checked by fileInside, so ZIP entries and tree paths stay under the workspace root. Tree
 * loads run one at a time and only land while the same project is still active.
 */
package com.drarero.mh.ui

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.viewModelScope
import com.drarero.mh.R
import com.drarero.mh.model.Project
import com.drarero.mh.model.ProjectKind
import com.drarero.mh.model.WorkspaceEntry
import com.drarero.mh.model.generateQuickChatIdentity
import java.io.File
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Unzip limits are checked by unzipInto. At most 10,000 files may be unpacked, and folder entries
 * are not counted. At most 512 MiB (536,870,912 bytes) may be unpacked in total, summed over all
 * entries.
 */
internal const val ZIP_MAX_FILES = 10_000
internal const val ZIP_MAX_BYTES = 512L * 1024 * 1024

/** The folder that holds a project's files: filesDir/workspaces/<id>. */
internal fun MainViewModel.workspaceDir(project: Project): File =
    File(getApplication<Application>().filesDir, "workspaces/${project.id}")

/**
 * The application's ContentResolver, used to query a picked file's display name and to open the
 * ZIP stream.
 */
internal val MainViewModel.resolver: ContentResolver get() = getApplication<Application>().contentResolver

/** The file at path under root, or null when it resolves (through "..", or a link) to a place outside root. */
internal fun fileInside(root: File, path: String): File? {
    // Canonical paths resolve ".." and symbolic links, so comparing them catches escapes: with
    // root /w and path "../x" the file is /x, which fails the prefix test below.
    val base = root.canonicalFile
    val file = File(base, path).canonicalFile
    // The separator is added so that a sibling such as /w2 does not count as inside /w. The root
    // itself does count as inside.
    return file.takeIf { it == base || it.path.startsWith(base.path + File.separator) }
}

/** A project, file or folder name: not blank or padded, not "." or "..", no slash or control character. */
internal fun isValidName(name: String): Boolean =
    name.isNotBlank() && name.trim() == name && name != "." && name != ".." && name.length <= 255 &&
        name.none { it == '/' || it == '\\' || it.code < 0x20 }

/** The workspace tree hides git's own folder. */
internal fun isVisibleEntry(file: File): Boolean = file.name != ".git"

/**
 * Builds a slug that no existing project uses. Example: "My App!" becomes "my-app", then
 * "my-app-2" or "my-app-3" if the earlier ones are taken. A name made only of characters outside
 * a-z and 0-9 (after lowercasing) gives "project".
 */
internal fun MainViewModel.uniqueSlug(name: String): String {
    val taken = _state.value.projects.map(Project::slug).toSet()
    // Each run of characters outside a-z and 0-9 becomes a single dash, and dashes at the ends are
    // trimmed.
    val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "project" }
    // The sequence is endless but the taken set is finite, so first always finds a free slug.
    return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in taken }
}

/**
 * Preferences are written before the state is updated, and any message is cleared.
 */
private fun MainViewModel.saveProjects(projects: List<Project>) {
    preferences.projects = projects
    // The active project is looked up again by id, so a rename shows at once, and it becomes null
    // if it left the list.
    _state.update { state -> state.copy(projects = projects, message = null, activeProject = state.activeProject?.let { active -> projects.find { it.id == active.id } }) }
}

/** Keeps a new project whose workspace is ready, and opens it. */
internal fun MainViewModel.addProject(project: Project) {
    // A new project goes to the front of the list.
    saveProjects(listOf(project) + _state.value.projects)
    openProject(project)
}

/**
 * The name is validated after trimming. An invalid name only sets a message, and no folder is
 * made.
 */
internal fun MainViewModel.createProject(name: String) {
    val trimmed = name.trim()
    // update returns Unit, so this line both sets the message and ends the function.
    if (!isValidName(trimmed)) return _state.update { it.copy(message = str(R.string.fm_invalid_name)) }
    val project = Project(UUID.randomUUID().toString(), trimmed, slug = uniqueSlug(trimmed))
    // The folder exists before the project is saved and opened, so the first tree load finds it.
    workspaceDir(project).mkdirs()
    addProject(project)
}

/**
 * The generator is given the slugs in use so that it can avoid them; the name and slug come from
 * it.
 */
internal fun MainViewModel.createQuickProject() {
    val identity = generateQuickChatIdentity(_state.value.projects.map(Project::slug).toSet())
    val project = Project(UUID.randomUUID().toString(), identity.displayName, slug = identity.slug)
    workspaceDir(project).mkdirs()
    addProject(project)
}

/**
 * Only the name and the update time change. The slug and id stay, so the workspace folder (named
 * by id) is untouched. An unknown id leaves the list as it is, but it is still saved and the
 * message cleared.
 */
internal fun MainViewModel.renameProject(projectId: String, newName: String) {
    val trimmed = newName.trim()
    if (!isValidName(trimmed)) return _state.update { it.copy(message = str(R.string.fm_invalid_name)) }
    saveProjects(_state.value.projects.map { if (it.id == projectId) it.copy(name = trimmed, updatedAtMillis = System.currentTimeMillis()) else it })
}

internal fun MainViewModel.deleteProject(projectId: String) {
    // An unknown id does nothing.
    val project = _state.value.projects.find { it.id == projectId } ?: return
    // The active project and its tree are cleared first, so the UI drops them before the list
    // shrinks.
    if (_state.value.activeProject?.id == projectId) _state.update { it.copy(activeProject = null, files = emptyList(), openedFile = null) }
    saveProjects(_state.value.projects - project)
    // Files are deleted in the background after the project has left the list.
    viewModelScope.launch(Dispatchers.IO) { deleteProjectWorkspace(workspaceDir(project), project) }
}

internal fun MainViewModel.openProject(project: Project) {
    // The tree and opened file are reset before loading, so a previous project's entries never
    // show under this one.
    _state.update { it.copy(activeProject = project, files = emptyList(), openedFile = null, message = null) }
    // The build record is loaded first and the terminal history second, before the file tree.
    loadAndroidBuildRecord(project.id)
    loadProjectTerminal(project.id)
    // With an empty tree, this refresh reads only the root folder "".
    refreshProjectFiles()
}

/** The name a content Uri shows to the user, else its last path segment. */
internal fun MainViewModel.displayName(uri: Uri): String =
    runCatching { resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } }.getOrNull()
        ?: uri.lastPathSegment?.substringAfterLast('/').orEmpty()

/**
 * Only one import runs at a time; the flag is set before the coroutine starts.
 */
internal fun MainViewModel.importZipProject(uri: Uri) {
    if (_state.value.zipImportRunning) return
    _state.update { it.copy(zipImportRunning = true, message = null) }
    viewModelScope.launch {
        val result = withContext(Dispatchers.IO) {
            // The project name is the picked file's name without a .zip ending, in any case, so
            // "Demo.ZIP" gives "Demo". A blank result gives "project".
            val name = displayName(uri).replace(Regex("""\.zip$""", RegexOption.IGNORE_CASE), "").ifBlank { "project" }
            val project = Project(UUID.randomUUID().toString(), name, subtitle = "ZIP", slug = uniqueSlug(name))
            val dir = workspaceDir(project)
            // Opening the stream, unpacking and detection share one runCatching. Any failure
            // deletes the partly unpacked folder and is carried in result.
            runCatching {
                (resolver.openInputStream(uri) ?: error(str(R.string.vm_import_failed))).use { unzipInto(it, dir) }
                val (kind, folder) = detectImportedProjectMetadata(dir)
                project.copy(kind = kind, folderPath = folder)
            }.onFailure { dir.deleteRecursively() }
        }
        // addProject runs back on the launching context, after the IO work is done.
        result.onSuccess(::addProject)
        // A failure shows the exception's message, which for error calls is already a localized
        // string.
        val message = result.fold({ str(R.string.vm_project_imported, it.name) }, { it.message ?: str(R.string.vm_import_failed) })
        // The running flag is cleared on both success and failure.
        _state.update { it.copy(zipImportRunning = false, message = message) }
    }
}

/** Unpacks a ZIP into dir, refusing entries that leave dir, more than maxFiles files or more than maxBytes unpacked. */
internal fun MainViewModel.unzipInto(input: InputStream, dir: File, maxFiles: Int = ZIP_MAX_FILES, maxBytes: Long = ZIP_MAX_BYTES) {
    // The target folder is made before any entry is read.
    dir.mkdirs()
    var files = 0
    var bytes = 0L
    val buffer = ByteArray(64 * 1024)
    try {
        ZipInputStream(input).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val target = fileInside(dir, entry.name)?.takeIf { it != dir.canonicalFile } ?: error(str(R.string.vm_zip_unsafe_path, entry.name))
                // Folder entries are only created; they count toward neither limit.
                if (entry.isDirectory) {
                    target.mkdirs()
                    return@forEach
                }
                // The count is raised before writing, so the 10,001st file fails before anything
                // of it is written.
                if (++files > maxFiles) error(str(R.string.vm_zip_too_many_files, maxFiles))
                target.parentFile?.mkdirs()
                target.outputStream().use { output ->
                    while (true) {
                        val n = zip.read(buffer)
                        if (n < 0) break
                        // bytes is a running total across all entries, so the limit bounds the
                        // whole archive. It is checked before writing, so the chunk that crosses
                        // the limit is not written.
                        bytes += n
                        if (bytes > maxBytes) error(str(R.string.vm_zip_too_large, formatFileSize(maxBytes)))
                        output.write(buffer, 0, n)
                    }
                }
            }
        }
    } catch (_: ZipException) {
        // A malformed archive becomes a localized error, and other I/O exceptions pass through
        // unchanged.
        error(str(R.string.vm_invalid_zip))
    }
    // An archive with no entries, or with only folders, is refused.
    if (files == 0) error(str(R.string.vm_zip_no_files))
}

/** "github.com/o/r/" gives "https://github.com/o/r"; other schemes and local paths are refused. */
internal fun MainViewModel.normalizePublicGitUrl(raw: String): String {
    val text = raw.trim()
    val lower = text.lowercase()
    // Local paths and file: URLs are refused before any parsing.
    if (lower.startsWith("file:") || text.startsWith("/") || text.startsWith(".") || text.startsWith("~")) error(str(R.string.vm_git_local_unsupported))
    // SSH-style "git@" addresses are refused.
    if (lower.startsWith("git@")) error(str(R.string.vm_git_https_only))
    // Text that URI cannot parse counts as an invalid URL.
    val uri = runCatching { URI(if ("://" in text) text else "https://$text") }.getOrNull() ?: error(str(R.string.vm_invalid_git_url))
    if (!uri.scheme.equals("https", ignoreCase = true)) error(str(R.string.vm_git_https_only))
    val path = uri.path.orEmpty().trim('/')
    if (uri.host.isNullOrBlank() || path.isEmpty()) error(str(R.string.vm_invalid_git_url))
    return "https://${uri.host.lowercase()}/$path"
}

/**
 * The URL is checked at once. A bad URL only sets a message and never sets the running flag.
 */
internal fun MainViewModel.clonePublicGitRepository(repositoryUrl: String) {
    if (_state.value.gitCloneRunning) return
    val url = runCatching { normalizePublicGitUrl(repositoryUrl) }.getOrElse { e -> return _state.update { it.copy(message = e.message) } }
    _state.update { it.copy(gitCloneRunning = true, message = null) }
    viewModelScope.launch {
        // The clone runs on IO; its result is a Project on success.
        val result = withContext(Dispatchers.IO) { cloneGitRepositoryResult(false, null, url, null) }
        result.onSuccess(::addProject)
        val message = result.fold({ str(R.string.vm_repository_cloned, it.name) }, { str(R.string.vm_clone_failed, it.message.orEmpty()) })
        // installDetail is cleared as well, since the source controls show it as clone progress
        // while gitCloneRunning is set.
        _state.update { it.copy(gitCloneRunning = false, installDetail = null, message = message) }
    }
}

/** Loads the directory's children into the active project's tree, with folder child counts. */
internal fun MainViewModel.loadWorkspaceDirectory(path: String) = updateFiles { project, entries ->
    loadProjectDirectory(this, project, path, entries).second
}

/** Reads again every loaded folder of the active project. */
internal fun MainViewModel.refreshProjectFiles() = updateFiles { project, entries ->
    (entries.map { it.path.substringBeforeLast('/', "") } + "").distinct().sortedBy(String::length).fold(emptyList()) { loaded, folder ->
        if (safeWorkspaceDirectory(project, folder) == null) loaded else loadProjectDirectory(this, project, folder, loaded).second
    }
}

/** Tree loads run one at a time in order, so an older listing never replaces a newer one. */
private val filesDispatcher = Dispatchers.IO.limitedParallelism(1)

/**
 * The active project is taken as the job is queued. With no active project, nothing is loaded.
 */
private fun MainViewModel.updateFiles(load: suspend (Project, List<WorkspaceEntry>) -> List<WorkspaceEntry>) {
    val project = _state.value.activeProject ?: return
    // Jobs run on filesDispatcher one after another, so each one builds on the result of the one
    // before.
    viewModelScope.launch(filesDispatcher) {
        // The files are read when the job runs, not when it is queued. Folders still lacking a
        // child count get one from loadFolderMetadata.
        val files = load(project, _state.value.files).map { entry ->
            if (entry.isDirectory && entry.childCount == null) entry.copy(childCount = loadFolderMetadata(this@updateFiles, project, entry)?.childCount) else entry
        }
        // A listing for a project that is no longer active is dropped.
        _state.update { if (it.activeProject?.id == project.id) it.copy(files = files) else it }
    }
}

/**
 * Gives an existing regular file inside the workspace, else null (missing, a folder, or outside).
 */
internal fun MainViewModel.safeWorkspaceFile(project: Project, path: String): File? =
    fileInside(workspaceDir(project), path)?.takeIf(File::isFile)

/**
 * Gives an existing folder inside the workspace, else null.
 */
internal fun MainViewModel.safeWorkspaceDirectory(project: Project, path: String): File? =
    fileInside(workspaceDir(project), path)?.takeIf(File::isDirectory)

/**
 * Counts children other than .git. If listFiles gives null, the count is 0.
 */
internal fun MainViewModel.countVisibleChildren(project: Project, directory: File): Int =
    directory.listFiles().orEmpty().count(::isVisibleEntry)

/** The folder's visible children, sorted; folder child counts are left to loadFolderMetadata. */
internal fun MainViewModel.readWorkspaceDirectory(project: Project, relativePath: String): List<WorkspaceEntry> {
    // A missing or escaping folder gives an empty list.
    val directory = safeWorkspaceDirectory(project, relativePath) ?: return emptyList()
    // The prefix is "" for the root and "src/" for "src" or "/src/". The fourth value is its slash
    // count: 0 for root children, 2 under "src/main/". Folders get a size of 0.
    val prefix = relativePath.trim('/').let { if (it.isEmpty()) "" else "$it/" }
    return sortWorkspaceEntries(directory.listFiles().orEmpty().filter(::isVisibleEntry).map { file ->
        WorkspaceEntry(prefix + file.name, file.name, file.isDirectory, prefix.count { it == '/' }, if (file.isFile) file.length() else 0L)
    })
}

/** Tree order from the topmost folder: each folder's children follow it, folders first, then by name. */
internal fun MainViewModel.sortWorkspaceEntries(entries: List<WorkspaceEntry>): List<WorkspaceEntry> {
    val comparator = ThenByNameComparator(ThenByComparator(DirectoriesFirstComparator(), String.CASE_INSENSITIVE_ORDER))
    // Entries are grouped by parent path, and top-level entries have the parent "".
    val byParent = entries.groupBy { it.path.substringBeforeLast('/', "") }
    fun under(parent: String): List<WorkspaceEntry> =
        byParent[parent].orEmpty().sortedWith(comparator).flatMap { listOf(it) + if (it.isDirectory) under(it.path) else emptyList() }
    // The walk starts at the shortest parent key, which is "" when root entries are present.
    // Entries in groups not reached from there are left out, and an empty list gives an empty
    // list.
    return byParent.keys.minByOrNull(String::length)?.let(::under).orEmpty()
}

/**
 * The whole file is read into memory, and the SHA-256 digest is returned as 64 lowercase hex
 * characters.
 */
internal fun MainViewModel.fingerprint(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/** The kind of project and the folder that holds it: a lone top-level folder, else the workspace root. */
internal fun MainViewModel.detectImportedProjectMetadata(workspaceDir: File): Pair<ProjectKind, String> {
    // macOS archive leftovers are ignored when looking for one top folder. Example: "app/" plus
    // "__MACOSX/" gives "app". A single top-level file gives no folder.
    val folder = workspaceDir.listFiles { file -> file.name != "__MACOSX" && file.name != ".DS_Store" }.orEmpty().singleOrNull()?.takeIf(File::isDirectory)
    val root = folder ?: workspaceDir
    // The project counts as Android when a settings.gradle or settings.gradle.kts sits at root and
    // an AndroidManifest.xml lies within four levels of root. For example,
    // app/src/main/AndroidManifest.xml is at level 4 and is found.
    val android = listOf("settings.gradle", "settings.gradle.kts").any { File(root, it).isFile } &&
        root.walkTopDown().maxDepth(4).any { it.name == "AndroidManifest.xml" }
    // An empty folder path means the project sits at the workspace root.
    return (if (android) ProjectKind.ANDROID else ProjectKind.QUICK_PROJECT) to folder?.name.orEmpty()
}
