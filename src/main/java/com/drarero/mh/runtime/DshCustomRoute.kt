/*
 * Holds the API variant and base URL exported to dsh's environment.
 */
package com.drarero.mh.runtime

data class DshCustomRoute(
    val api: String,
    val baseUrl: String,
)
