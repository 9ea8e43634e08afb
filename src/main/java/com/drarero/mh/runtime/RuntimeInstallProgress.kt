package com.drarero.mh.runtime

/** One progress report of an install; byte counts exist only for DOWNLOAD events. */
data class RuntimeInstallProgress(
    val message: String,
    val fraction: Float,
    val currentValue: Long? = null,
    val maximumValue: Long? = null,
    val output: String? = null,
    val isErrorOutput: Boolean = false,
    val event: RuntimeInstallEvent = RuntimeInstallEvent.STAGE,
    val indeterminate: Boolean = false,
) {
    /**
     * The counts read as null for any event but DOWNLOAD, even when set.
     */
    val downloadedBytes: Long? get() = currentValue.takeIf { event == RuntimeInstallEvent.DOWNLOAD }
    val totalBytes: Long? get() = maximumValue.takeIf { event == RuntimeInstallEvent.DOWNLOAD }
}
