package com.drarero.mh.ui

/**
 * Forwards the project id and the new name, in that order.
 */
private class RenameProjectRef(
    private val receiver: MainViewModel,
) : Function2<String, String, Unit>{
    override fun invoke(projectId: String, newName: String) {
        receiver.renameProject(projectId, newName)
    }
}
