/*
 * A model a provider lists; its display name falls back to its id.
 */
package com.drarero.mh.network

data class DiscoveredModel(
    val id: String,
    val displayName: String = id,
)
