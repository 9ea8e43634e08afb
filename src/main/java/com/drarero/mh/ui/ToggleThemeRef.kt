/*
 * Exposes the view model's theme toggle as a function value that takes no arguments.
 */
package com.drarero.mh.ui

internal class ToggleThemeRef(
    private val receiver: MainViewModel,
) : Function0<Unit>{
    override fun invoke() {
        receiver.toggleTheme()
    }
}
