/*
 * Holds a key check's message, pass flag, and optional provider and badge text.
 */
package com.drarero.mh.ui

data class KeyConnectionStatus(
    val message: String,
    val ok: Boolean = false,
    val providerMessage: String? = null,
    val badgeFallback: String? = null,
)
