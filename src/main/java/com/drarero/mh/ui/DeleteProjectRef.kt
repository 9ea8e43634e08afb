/*
 * Adapts project deletion to a function of the project id, which it passes through unchanged.
 */
package com.drarero.mh.ui

private class DeleteProjectRef(
    private val receiver: MainViewModel,
) : Function1<String, Unit>{
    override fun invoke(projectId: String) {
        receiver.deleteProject(projectId)
    }
}
