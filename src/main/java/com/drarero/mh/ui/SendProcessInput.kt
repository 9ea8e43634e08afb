/*
 * Writes one line of text to a process's standard input and reports failure in the status field.
 */
package com.drarero.mh.ui

import com.drarero.mh.R
import kotlinx.coroutines.flow.update
import kotlin.text.Charsets

internal fun MainViewModel.sendProcessInput(process: Process, text: String) {
        runCatching {
            process.outputStream.write((text + "\n").toByteArray(Charsets.UTF_8))
            // Flushing pushes the line to the process now rather than leaving it in a buffer.
            process.outputStream.flush()
        }.onFailure { _state.update { state -> state.copy(status = str(R.string.vm_process_not_accepting_input)) } }
    }
