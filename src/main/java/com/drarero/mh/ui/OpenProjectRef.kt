/*
 * Adapts opening a project to a function that takes the whole project object and forwards it
 * unchanged.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.Project

private class OpenProjectRef(
    private val receiver: MainViewModel,
) : Function1<Project, Unit>{
    override fun invoke(project: Project) {
        receiver.openProject(project)
    }
}
