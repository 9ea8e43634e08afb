/*
 * Pairs a Project with its source ChatAttachment; the private modifier keeps it within this file.
 */
package com.drarero.mh.ui

import com.drarero.mh.model.ChatAttachment
import com.drarero.mh.model.Project

private data class ImportedZipProject(
    val project: Project,
    val sourceAttachment: ChatAttachment
)
