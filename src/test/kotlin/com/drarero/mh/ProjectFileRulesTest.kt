package com.drarero.mh

import androidx.compose.ui.state.ToggleableState
import com.drarero.mh.model.Project
import com.drarero.mh.model.WorkspaceEntry
import com.drarero.mh.ui.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectFileRulesTest {
    private val vm = MainViewModel(RuntimeEnvironment.getApplication())
    private val project = Project("p", "P", slug = "p")
    private val dir = vm.workspaceDir(project).apply { mkdirs() }

    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun pathsStayInsideTheWorkspace() {
        File(dir, "a").mkdirs()
        Files.createSymbolicLink(File(dir, "out").toPath(), dir.parentFile!!.toPath())
        assertNull(fileInside(dir, "../x"))
        assertNull(fileInside(dir, "out/secret"))
        assertEquals(File(dir, "b").canonicalFile, fileInside(dir, "a/../b"))
        assertEquals(listOf(true, false, false, false, false), listOf("ok.txt", "..", "a/b", " pad", "").map(::isValidName))
    }

    @Test
    fun openReadOnlyReasonsSaveConflictAndLineEndings() {
        File(dir, "bin").writeBytes(byteArrayOf(1, 0, 2))
        File(dir, "latin").writeBytes(byteArrayOf(0xE9.toByte()))
        File(dir, "big").writeText("日本語の文章\n".repeat(40_000))
        val reasons = listOf("bin", "latin", "big", "../q/bin").map { runBlocking { loadOpenedFile(vm, project, it) }.readOnlyReason }
        assertEquals(listOf(FileReadOnlyReason.BINARY, FileReadOnlyReason.INVALID_UTF8, FileReadOnlyReason.TOO_LARGE, FileReadOnlyReason.UNSAFE), reasons)

        val file = File(dir, "crlf.txt").apply { writeText("a\r\nb\r\n") }
        val opened = runBlocking { loadOpenedFile(vm, project, "crlf.txt") }
        assertEquals("\r\n" to true, opened.lineSeparator to opened.trailingNewline)
        assertEquals(Result.success(true), vm.saveOpenedFileResult(project, opened.copy(content = "a\nb\nc")))
        assertEquals("a\r\nb\r\nc\r\n", file.readText())
        file.writeText("changed")
        assertEquals(Result.success(false), vm.saveOpenedFileResult(project, opened.copy(content = "mine")))
        assertEquals("changed", file.readText())
    }

    @Test
    fun zipLimitsAndBrokenArchives() {
        fun zip(vararg entries: Pair<String, Int>) = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip -> entries.forEach { (name, size) -> zip.putNextEntry(ZipEntry(name)); zip.write(ByteArray(size)) } }
        }.toByteArray().inputStream()
        val target = File(dir, "unzip")
        assertEquals("The ZIP has more than 2 files", failure { vm.unzipInto(zip("a" to 1, "b" to 1, "c" to 1), target, maxFiles = 2) })
        assertEquals("The ZIP unpacks to more than 10 B", failure { vm.unzipInto(zip("a" to 6, "b" to 6), target, maxBytes = 10) })
        assertEquals("The ZIP has no files", failure { vm.unzipInto(zip("d/" to 0), target) })
        vm.unzipInto(zip("d/a" to 3), target)
        assertEquals(3L, File(target, "d/a").length())
    }

    @Test
    fun treeSortsFoldersFirstThenByNameAndHidesGit() {
        listOf(".git", "src", "Docs").forEach { File(dir, it).mkdirs() }
        listOf("b.txt", "A.txt", "src/z", "src/a", "Docs/x").forEach { File(dir, it).writeText("") }
        val entries = vm.readWorkspaceDirectory(project, "") + vm.readWorkspaceDirectory(project, "src") + vm.readWorkspaceDirectory(project, "Docs")
        assertEquals(listOf("Docs", "Docs/x", "src", "src/a", "src/z", "A.txt", "b.txt"), vm.sortWorkspaceEntries(entries.shuffled()).map { it.path })
    }

    @Test
    fun exportSelectionWithTriStateFolders() {
        val files = listOf("src/a", "src/b", "c").map { WorkspaceEntry(it, it.substringAfterLast('/'), false, it.count { c -> c == '/' }) }
        val src = WorkspaceEntry("src", "src", true, 0)
        val some = ExportSelection().toggled("src/a", false)
        assertEquals(listOf(false, true, true), files.map { some.includes(it.path) })
        assertEquals(ToggleableState.Indeterminate, filesTabSelectionState(some, files, src))
        val none = some.toggled("src", true)
        assertEquals(ToggleableState.Off, filesTabSelectionState(none, files, src))
        assertTrue(none.toggled("src/b", false).canContainIncluded("src") && !none.canContainIncluded("src"))
        assertEquals(ToggleableState.On, filesTabSelectionState(none.toggled("src", true), files, src))
    }

    @Test
    fun gitUrlsNormalisedOrRefused() {
        assertEquals("https://github.com/o/r", vm.normalizePublicGitUrl(" github.com/o/r/ "))
        assertEquals("https://example.org/o/r.git", vm.normalizePublicGitUrl("HTTPS://Example.org/o/r.git?x#y"))
        val refused = listOf("http://github.com/o/r", "git@github.com:o/r.git", "file:///srv/r", "/srv/r", "https://github.com", "not a url")
        val messages = listOf(R.string.vm_git_https_only, R.string.vm_git_https_only, R.string.vm_git_local_unsupported, R.string.vm_git_local_unsupported,
            R.string.vm_invalid_git_url, R.string.vm_invalid_git_url).map { vm.str(it) }
        assertEquals(messages, refused.map { url -> failure { vm.normalizePublicGitUrl(url) } })
    }
}
