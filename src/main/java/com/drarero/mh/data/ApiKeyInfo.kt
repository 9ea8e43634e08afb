package com.drarero.mh.data

/** A saved provider key as the screens see it: never the key itself, only a masked form. */
data class ApiKeyInfo(
    val id: String,
    val label: String,
    val maskedKey: String,
    val isActive: Boolean,
)
