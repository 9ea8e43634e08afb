/*
 * The sign-in stages that AntigravityAuthState.status can hold.
 */
package com.drarero.mh.runtime

enum class AntigravityAuthStatus { SIGNED_OUT, STARTING, AWAITING_CODE, COMPLETING, SIGNED_IN, ERROR }
