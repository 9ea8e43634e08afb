/*
 * Immutable sign-in snapshot whose defaults describe a signed-out session with nothing else known.
 */
package com.drarero.mh.runtime

data class AntigravityAuthState(
    val status: AntigravityAuthStatus = AntigravityAuthStatus.SIGNED_OUT,
    val authorizationUrl: String? = null,
    val message: String? = null,
    val accountEmail: String? = null,
)
