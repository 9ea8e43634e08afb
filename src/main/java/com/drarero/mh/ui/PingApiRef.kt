/*
 * Exposes the view model's API ping as a function value that takes no arguments.
 */
package com.drarero.mh.ui

internal class PingApiRef(
    private val receiver: MainViewModel,
) : Function0<Unit>{
    override fun invoke() {
        receiver.pingApi()
    }
}
