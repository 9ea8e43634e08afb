package com.drarero.mh.runtime

/**
 * Describes one downloadable runtime file with its expected SHA-256 and compressed size.
 */
private data class RuntimeBundle(
    val label: String,
    val fileName: String,
    val sha256: String,
    val compressedBytes: Long,
)
