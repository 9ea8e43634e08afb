package com.drarero.mh.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.drarero.mh.model.WorkspaceEntry

/**
 * Builds the dropdown content for one workspace entry. Folders get new file, new folder and
 * upload, and files get share and save copy. Both then get rename and delete below a divider.
 */
internal class FilesTabEntryMenu(
    private val entry: WorkspaceEntry,
    private val onUploadInto: (String) -> Unit,
    private val onShareFile: (String) -> Unit,
    private val onSaveFileCopy: (String) -> Unit,
    private val entryMenuOpen: MutableState<Boolean>,
    private val nameDialog: MutableState<FileNameDialog?>,
    private val deleteTarget: MutableState<WorkspaceEntry?>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed since the last composition: reuse the previous content.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            // No argument changed and the composer allows skipping, so the earlier output is kept.
            // The trace event and every item below are skipped too.
            composer.skipToGroupEnd()
            return
        }
        // Must stay paired with the traceEventEnd at the bottom, so every return path after this
        // point has to close it.
        if (isTraceInProgress()) {
            traceEventStart(
                -1462398786,
                changed,
                -1,
                "com.drarero.mh.ui.FilesTab.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PocketDevApp.kt:6018)"
            )
        }
        if (entry.isDirectory) {
            // Each branch uses its own group key. When an entry switches between folder and file,
            // the old branch's slots and remembered handlers are replaced instead of reused.
            composer.startReplaceGroup(1826085131)
            // Click handlers are remembered and only rebuilt when their inputs change.
            val newFileChanged = composer.changed(entry)
            // Remembered values are read back by slot position. The order and number of these
            // remember blocks must stay the same on every composition, or handlers get mixed up.
            var onNewFile = composer.rememberedValue()
            if (newFileChanged || onNewFile === Composer.Empty) {
                // Every handler closes the menu before acting, so the menu is already gone when a
                // dialog or callback takes over.
                onNewFile = {
                    entryMenuOpen.value = false
                    nameDialog.value = FileNameDialog.Create(entry.path, false)
                }
                composer.updateRememberedValue(onNewFile)
            }
            val newFolderChanged = composer.changed(entry)
            var onNewFolder = composer.rememberedValue()
            if (newFolderChanged || onNewFolder === Composer.Empty) {
                onNewFolder = {
                    entryMenuOpen.value = false
                    nameDialog.value = FileNameDialog.Create(entry.path, true)
                }
                composer.updateRememberedValue(onNewFolder)
            }
            // Rebuilt when either the callback or the entry changes. A stale lambda would upload
            // into the old path or call the old callback.
            val uploadChanged = composer.changed(onUploadInto) or composer.changed(entry)
            var onUpload = composer.rememberedValue()
            if (uploadChanged || onUpload === Composer.Empty) {
                onUpload = {
                    entryMenuOpen.value = false
                    onUploadInto(entry.path)
                }
                composer.updateRememberedValue(onUpload)
            }
            @Suppress("UNCHECKED_CAST")
            FolderActionItems(
                onNewFile as () -> Unit,
                onNewFolder as () -> Unit,
                onUpload as () -> Unit,
                composer,
                0
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1826599793)
            // Shared singleton text and icon lambdas are not remembered because they never change
            // between compositions.
            val shareText = ComposableSingletonsPocketDevAppKt.lambda1801698610
            // Share depends on both onShareFile and entry, the same rule as upload.
            val shareChanged = composer.changed(onShareFile) or composer.changed(entry)
            var onShare = composer.rememberedValue()
            if (shareChanged || onShare === Composer.Empty) {
                onShare = {
                    entryMenuOpen.value = false
                    onShareFile(entry.path)
                }
                composer.updateRememberedValue(onShare)
            }
            val shareIcon = ComposableSingletonsPocketDevAppKt.lambda_1644411467
            @Suppress("UNCHECKED_CAST")
            DropdownMenuItem(
                onClick = onShare as () -> Unit,
                text = shareText,
                modifier = null,
                leadingIcon = shareIcon,
                trailingIcon = null,
                enabled = false,
                colors = null,
                contentPadding = null,
                interactionSource = null,
                composer,
                3078,
                500
            )
            val saveText = ComposableSingletonsPocketDevAppKt.lambda581780073
            // Same pattern as share: rebuilt whenever onSaveFileCopy or entry changes.
            val saveChanged = composer.changed(onSaveFileCopy) or composer.changed(entry)
            var onSave = composer.rememberedValue()
            if (saveChanged || onSave === Composer.Empty) {
                onSave = {
                    entryMenuOpen.value = false
                    onSaveFileCopy(entry.path)
                }
                composer.updateRememberedValue(onSave)
            }
            val saveIcon = ComposableSingletonsPocketDevAppKt.lambda289781292
            @Suppress("UNCHECKED_CAST")
            DropdownMenuItem(
                onClick = onSave as () -> Unit,
                text = saveText,
                modifier = null,
                leadingIcon = saveIcon,
                trailingIcon = null,
                enabled = false,
                colors = null,
                contentPadding = null,
                interactionSource = null,
                composer,
                3078,
                500
            )
            composer.endReplaceGroup()
        }
        // Separates the type-specific actions above from rename and delete, which every entry
        // gets.
        HorizontalDivider(
            modifier = null,
            thickness = 0.0f,
            color = 0L,
            composer, 0, 7
        )
        val renameText = ComposableSingletonsPocketDevAppKt.lambda705067150
        // Rename and delete depend only on entry, since they write to state holders captured by
        // this instance.
        val renameChanged = composer.changed(entry)
        var onRename = composer.rememberedValue()
        if (renameChanged || onRename === Composer.Empty) {
            onRename = {
                entryMenuOpen.value = false
                nameDialog.value = FileNameDialog.Rename(entry.path, entry.name)
            }
            composer.updateRememberedValue(onRename)
        }
        val renameIcon = ComposableSingletonsPocketDevAppKt.lambda_561695727
        @Suppress("UNCHECKED_CAST")
        DropdownMenuItem(
            onClick = onRename as () -> Unit,
            text = renameText,
            modifier = null,
            leadingIcon = renameIcon,
            trailingIcon = null,
            enabled = false,
            colors = null,
            contentPadding = null,
            interactionSource = null,
            composer,
            3078,
            500
        )
        val deleteText = ComposableSingletonsPocketDevAppKt.lambda_1660410683
        val deleteChanged = composer.changed(entry)
        var onDelete = composer.rememberedValue()
        if (deleteChanged || onDelete === Composer.Empty) {
            // Delete only records the target entry. Nothing is removed here, and acting on
            // deleteTarget happens wherever that state is observed.
            onDelete = {
                entryMenuOpen.value = false
                deleteTarget.value = entry
            }
            composer.updateRememberedValue(onDelete)
        }
        @Suppress("UNCHECKED_CAST")
        DropdownMenuItem(
            onClick = onDelete as () -> Unit,
            text = deleteText,
            modifier = null,
            leadingIcon = ComposableSingletonsPocketDevAppKt.lambda751176584,
            trailingIcon = null,
            enabled = false,
            colors = null,
            contentPadding = null,
            interactionSource = null,
            composer,
            3078,
            500
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
