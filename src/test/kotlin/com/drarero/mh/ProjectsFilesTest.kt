package com.drarero.mh

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import com.drarero.mh.runtime.RuntimeInstaller
import com.drarero.mh.ui.*
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProjectsFilesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val vm = activity.viewModel
    private val state get() = vm.state.value
    private fun fileUri(name: String) = Uri.fromFile(File(activity.cacheDir, name))

    private fun zip(name: String, vararg entries: Pair<String, String>): Uri {
        ZipOutputStream(File(activity.cacheDir, name).outputStream()).use { zip ->
            entries.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()) }
        }
        return fileUri(name)
    }

    @Test
    fun quickProjectFileMadeEditedSavedRenamedDeletedThroughMenu() = runComposeUiTest {
        setContent { activity.content!!() }
        onNodeWithText("Quick project").performClick()
        val project = state.projects.single()
        assertEquals(project, state.activeProject)
        val dir = vm.workspaceDir(project)
        onNode(hasText("Files") and hasClickAction()).performClick()
        onNodeWithContentDescription("New").performClick()
        onNodeWithText("New file").performClick()
        onNode(hasSetTextAction()).performTextInput("notes.txt")
        onNodeWithText("Create").performClick()
        awaitCondition { state.files.any { it.name == "notes.txt" } }
        onNodeWithText("notes.txt").performClick()
        awaitCondition { state.openedFile?.isLoading == false }
        onNode(hasSetTextAction()).performTextInput("hello")
        onNodeWithText("Save").performClick()
        awaitCondition { state.message == "File saved" }
        assertEquals("hello", File(dir, "notes.txt").readText())
        onNodeWithContentDescription("Close file").performClick()
        onNodeWithContentDescription("More actions for notes.txt").performClick()
        onNodeWithText("Rename").performClick()
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("todo.txt")
        onNode(hasText("Rename") and hasClickAction()).performClick()
        awaitCondition { state.files.any { it.name == "todo.txt" } }
        assertEquals("hello", File(dir, "todo.txt").readText())
        onNodeWithContentDescription("More actions for todo.txt").performClick()
        onNodeWithText("Delete").performClick()
        onNode(hasText("Delete") and hasClickAction()).performClick()
        awaitCondition { dir.list()!!.isEmpty() && state.files.isEmpty() }
    }

    @Test
    fun projectsCreatedRenamedKeptAndDeleted() {
        vm.createProject(" ")
        assertEquals("Invalid name", state.message)
        vm.createProject("My App")
        assertEquals(null, state.message)
        vm.createProject("My App")
        val (second, first) = state.projects
        assertEquals(listOf("my-app", "my-app-2"), listOf(first.slug, second.slug))
        vm.renameProject(first.id, "Shop")
        assertEquals(listOf("My App", "Shop"), MainViewModel(activity.application).state.value.projects.map { it.name })
        vm.preferences.prefs.edit().putString("chats_${first.id}", "[]").apply()
        vm.saveProjectTerminal(first.id, "/workspace", listOf(TerminalOutputLine("ls", "a.txt", 0)))
        vm.openProject(first)
        assertEquals(first to "a.txt", state.activeProject to state.localTerminalLines.single().output)
        vm.deleteProject(first.id)
        assertEquals(null, state.activeProject)
        awaitCondition { !vm.preferences.prefs.contains("chats_${first.id}") }
        assertFalse(vm.workspaceDir(first).exists() || vm.terminalHistoryFile(first.id).exists())
        assertEquals(listOf(second), state.projects)
    }

    @Test
    fun zipWithEscapingEntryRefusedAndGoodOneImported() {
        vm.importZipProject(zip("bad.zip", "ok.txt" to "x", "../evil" to "x"))
        awaitCondition { !state.zipImportRunning }
        assertEquals("The ZIP has an entry outside the project: ../evil", state.message)
        assertTrue(state.projects.isEmpty() && File(activity.filesDir, "workspaces").list().orEmpty().isEmpty())
        vm.importZipProject(zip("demo.zip", "demo/README.md" to "hi", "demo/src/a.kt" to ""))
        awaitCondition { !state.zipImportRunning && state.files.isNotEmpty() }
        val project = state.activeProject!!
        assertEquals("demo" to "demo", project.name to project.folderPath)
        assertEquals(listOf("demo" to 2), state.files.map { it.path to it.childCount })
    }

    @Test
    fun publicRepositoryClonedByHttpsUrlAndHttpRefused() {
        vm.clonePublicGitRepository("http://github.com/octo/demo")
        assertEquals("Only HTTPS Git URLs can be cloned", state.message)
        ReleaseServer.start().use { server ->
            vm.preferences.runtimeReleaseBaseUrl = server.baseUrl
            runBlocking { vm.installer.installBundle(RuntimeInstaller.CORE_BUNDLE, "Linux", {}) }
        }
        val work = File(activity.cacheDir, "demo").apply { mkdirs(); resolve("README.md").writeText("demo") }
        val bare = File(vm.installer.installedRuntime().rootfs, "srv/github/octo/demo.git")
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args).directory(work).start().waitFor())
        git("init", "-q"); git("add", "."); git("commit", "-qm", "init"); git("clone", "-q", "--bare", ".", bare.path)
        vm.clonePublicGitRepository("https://github.com/octo/missing")
        awaitCondition { !state.gitCloneRunning }
        assertTrue(state.message!!.startsWith("Clone failed") && File(activity.filesDir, "workspaces").list().orEmpty().isEmpty())
        vm.clonePublicGitRepository("https://github.com/octo/demo")
        awaitCondition { !state.gitCloneRunning && state.files.isNotEmpty() }
        val project = state.activeProject!!
        vm.loadWorkspaceDirectory(project.folderPath)
        awaitCondition { state.files.size == 2 }
        assertEquals(listOf(project.slug, "${project.slug}/README.md"), state.files.map { it.path })
    }

    @Test
    fun fileOperationsUploadShareSaveCopyAndExportTwoSelected() {
        vm.createQuickProject()
        val dir = vm.workspaceDir(state.activeProject!!)
        File(activity.cacheDir, "up.txt").writeText("up")
        vm.createWorkspaceEntry("", "docs", directory = true)
        awaitCondition { File(dir, "docs").isDirectory }
        vm.uploadWorkspaceFile("docs", fileUri("up.txt"))
        awaitCondition { state.message == "Uploaded 1 file" }
        vm.createWorkspaceEntry("docs", "up.txt", directory = false)
        awaitCondition { state.message == "up.txt already exists" }
        File(dir, "b.txt").writeText("b")
        vm.saveWorkspaceFileCopy("docs/up.txt", fileUri("copy.txt"))
        awaitCondition { state.message == "Saved a copy of up.txt" }
        assertEquals("up", File(activity.cacheDir, "copy.txt").readText())

        vm.shareWorkspaceFile("docs/up.txt")
        val chooser = shadowOf(activity.application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", shared.scheme)
        assertEquals("up", activity.contentResolver.openInputStream(shared)!!.reader().readText())

        File(dir, "c.txt").writeText("c")
        vm.exportProjectZip(ExportSelection().toggled("c.txt", false), fileUri("out.zip"))
        awaitCondition { state.message == "Exported 2 files" }
        val names = ZipFile(File(activity.cacheDir, "out.zip")).use { zip -> zip.entries().toList().map { it.name }.sorted() }
        assertEquals(listOf("b.txt", "docs/up.txt"), names)
    }
}
