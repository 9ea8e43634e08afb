package com.drarero.mh.model

/**
 * id also keys the project's saved chats in preferences ("chats_<id>").
 */
data class Project(
    val id: String,
    val name: String,
    val subtitle: String = "",
    /** Folder inside the workspace that holds the project, blank for the workspace root. */
    val folderPath: String = "",
    val slug: String,
    val kind: ProjectKind = ProjectKind.QUICK_PROJECT,
    val updatedAtMillis: Long = System.currentTimeMillis(),
)
