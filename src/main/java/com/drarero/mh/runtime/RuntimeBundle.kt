package com.drarero.mh.runtime

/**
 * Describes one downloadable runtime file with its expected SHA-256 and compressed size.
 * The release manifest lists one per bundle; label is the bundle id.
 */
internal data class RuntimeBundle(
    val label: String,
    val fileName: String,
    val sha256: String,
    val compressedBytes: Long,
    val version: String,
)
