/*
 * Exposes File::isFile as a function value of type (File) -> Boolean.
 */
package com.drarero.mh.ui

import java.io.File

internal val isFileFunction: (File) -> Boolean = File::isFile
