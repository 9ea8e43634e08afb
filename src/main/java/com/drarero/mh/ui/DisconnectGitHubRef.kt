/*
 * Exposes the view model's GitHub disconnect as a function value that takes no arguments.
 */
package com.drarero.mh.ui

internal class DisconnectGitHubRef(
    private val receiver: MainViewModel,
) : Function0<Unit>{
    override fun invoke() {
        receiver.disconnectGitHub()
    }
}
