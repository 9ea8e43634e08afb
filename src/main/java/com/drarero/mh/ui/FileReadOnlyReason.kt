/*
 * Lists the reasons a file is treated as read-only, such as size or encoding.
 */
package com.drarero.mh.ui

enum class FileReadOnlyReason {
    TOO_LARGE,
    BINARY,
    INVALID_UTF8,
    UNSAFE,
    READ_ERROR
}
