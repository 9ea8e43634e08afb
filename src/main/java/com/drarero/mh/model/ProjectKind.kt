/*
 * Tells quick projects from Android ones; unknown stored names read as QUICK_PROJECT.
 */
package com.drarero.mh.model

enum class ProjectKind { QUICK_PROJECT, ANDROID }
