/*
 * Adapts project creation to a function of the name, which it forwards as given.
 */
package com.drarero.mh.ui

internal class CreateProjectRef(
    private val receiver: MainViewModel,
) : Function1<String, Unit>{
    override fun invoke(name: String) {
        receiver.createProject(name)
    }
}
