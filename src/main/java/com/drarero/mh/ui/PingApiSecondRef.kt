/*
 * Another function value with no arguments that also calls the view model's API ping.
 */
package com.drarero.mh.ui

private class PingApiSecondRef(
    private val receiver: MainViewModel,
) : Function0<Unit>{
    override fun invoke() {
        receiver.pingApi()
    }
}
