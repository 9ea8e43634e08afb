/*
 * Shows a cache-cleared message, zeroes the last diagnostics refresh time, then refreshes
 * developer diagnostics.
 */
package com.drarero.mh.ui

import com.drarero.mh.R
import kotlinx.coroutines.flow.update

internal fun MainViewModel.resetDeveloperRuntimeCache() {
    _state.update {
        it.copy(
            message = str(R.string.diagnostics_cache_cleared),
        )
    }
    lastDiagnosticsRefreshAtElapsedMillis = 0L
    refreshDeveloperDiagnostics()
}
