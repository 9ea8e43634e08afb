package com.drarero.mh.ui

/**
 * Forwards both names in order: the current name first, then the new one.
 */
private class RenameProjectRef(
    private val receiver: MainViewModel,
) : Function2<String, String, Unit>{
    override fun invoke(oldName: String, newName: String) {
        receiver.renameProject(oldName, newName)
    }
}
