package com.drarero.mh.ui

import com.drarero.mh.R
import com.drarero.mh.model.ChangeItem
import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import java.io.File
import kotlinx.coroutines.flow.update

/** A workspace's files as they were before a task, by relative path (.git left out). */
internal class Checkpoint(val root: File, val files: MutableMap<String, ByteArray>)

/**
 * onEnter returning false prunes .git and everything under it. Every other file's bytes are held
 * in memory.
 */
private fun snapshot(root: File): MutableMap<String, ByteArray> =
    root.walkTopDown().onEnter { it.name != ".git" }.filter { it.isFile }.associateTo(mutableMapOf()) { it.relativeTo(root).path to it.readBytes() }

/** The text's lines; a final newline ends the last line rather than starting an empty one. */
private fun ByteArray?.textLines(): List<String> = this?.decodeToString()?.lines()?.let { if (it.last().isEmpty()) it.dropLast(1) else it }.orEmpty()

internal fun MainViewModel.takeCheckpoint(projectId: String, root: File) {
    checkpoints[projectId] = Checkpoint(root, snapshot(root))
}

/** Lists the files that differ from the project's checkpoint, each with a unified diff, into the state. */
internal fun MainViewModel.findChanges(projectId: String) {
    val checkpoint = checkpoints[projectId] ?: return
    val now = snapshot(checkpoint.root)
    val changes = (checkpoint.files.keys + now.keys).sorted().mapNotNull { path ->
        val old = checkpoint.files[path]
        val new = now[path]
        if (old != null && new != null && old.contentEquals(new)) return@mapNotNull null
        // A NUL byte in either version marks the file as binary, and then no line diff is built.
        if (listOfNotNull(old, new).any { 0.toByte() in it }) return@mapNotNull ChangeItem(path, str(R.string.rt_diff_binary_changed))
        val oldLines = old.textLines()
        val newLines = new.textLines()
        val patch = DiffUtils.diff(oldLines, newLines)
        // Three lines of context around each change, with a/ and b/ path prefixes.
        val diff = UnifiedDiffUtils.generateUnifiedDiff("a/$path", "b/$path", oldLines, patch, 3).joinToString("\n")
        // Counts added lines as the target side and removed lines as the source side, summed over
        // all deltas.
        ChangeItem(path, diff, patch.deltas.sumOf { it.target.size() }, patch.deltas.sumOf { it.source.size() })
    }
    // When nothing changed, the previous message is left as it was.
    _state.update { it.copy(changes = changes, message = if (changes.isEmpty()) it.message else str(R.string.vm_files_changed, changes.size)) }
}

/** Keeps the file as the task left it: it becomes part of the checkpoint. */
internal fun MainViewModel.keepChange(path: String) {
    // Looks up the checkpoint of the active project, not the project the task ran in. Does nothing
    // without a checkpoint.
    val checkpoint = checkpoints[_state.value.activeProject?.id] ?: return
    val file = File(checkpoint.root, path)
    // A file the task deleted leaves the checkpoint, so its absence becomes the new baseline.
    if (file.isFile) checkpoint.files[path] = file.readBytes() else checkpoint.files.remove(path)
    _state.update { state -> state.copy(changes = state.changes.filter { it.path != path }, message = str(R.string.vm_changes_kept)) }
}

/** Puts the file back as it was at the checkpoint; a file the task created is deleted. */
internal fun MainViewModel.undoChange(path: String) {
    val checkpoint = checkpoints[_state.value.activeProject?.id] ?: return
    val file = File(checkpoint.root, path)
    val old = checkpoint.files[path]
    // The parent directories are recreated first, in case the task removed them.
    if (old == null) file.delete() else file.apply { parentFile?.mkdirs() }.writeBytes(old)
    _state.update { state -> state.copy(changes = state.changes.filter { it.path != path }, message = str(R.string.vm_changes_undone)) }
}
