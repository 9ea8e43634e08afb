/*
 * Exposes MainViewModel.cancelAndroidBuild as a no-argument function object for callers.
 */
package com.drarero.mh.ui

internal class CancelAndroidBuildAction(
    private val model: MainViewModel
) : () -> Unit {
    override fun invoke() {

        model.cancelAndroidBuild()

    }

}
