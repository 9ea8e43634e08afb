/*
 * Exposes the view model's app update install as a function value that takes no arguments.
 */
package com.drarero.mh.ui

internal class InstallAppUpdateRef(
    private val receiver: MainViewModel,
) : Function0<Unit>{
    override fun invoke() {
        receiver.installAppUpdate()
    }
}
