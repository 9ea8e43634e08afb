/*
 * Names a provider route, its key variable and its default model.
 */
package com.drarero.mh.runtime

data class DshRoute(
    val name: String,
    val keyEnv: String,
    val defaultModel: String,
    val custom: DshCustomRoute? = null,
)
