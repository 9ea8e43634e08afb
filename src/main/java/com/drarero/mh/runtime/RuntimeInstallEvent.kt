/*
 * Tags which install stage a progress report belongs to, up to completion.
 */
package com.drarero.mh.runtime

enum class RuntimeInstallEvent { STAGE, DOWNLOAD, VERIFY, EXTRACT, OUTPUT, DONE }
