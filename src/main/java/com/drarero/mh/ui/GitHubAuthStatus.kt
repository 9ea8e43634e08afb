/*
 * Lists the states of the GitHub sign-in flow, including the awaiting-user and error states.
 */
package com.drarero.mh.ui

enum class GitHubAuthStatus {
    DISCONNECTED,
    STARTING,
    AWAITING_USER,
    CONNECTED,
    ERROR
}
