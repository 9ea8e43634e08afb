package com.drarero.mh.model

/** One file a task changed; diff is a unified diff against the checkpoint taken before the task. */
data class ChangeItem(
    val path: String,
    val diff: String,
    val added: Int = 0,
    val removed: Int = 0,
)
