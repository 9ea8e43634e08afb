/*
 * True only when the OS architecture reads aarch64 or arm64 and an ABI is arm64-v8a, ignoring
 * case; a null architecture fails.
 */
package com.drarero.mh.runtime

internal fun supportsArm64Runtime(
    supportedAbis: Array<String>,
    osArchitecture: String?,
): Boolean = (osArchitecture.equals("aarch64", ignoreCase = true) ||
    osArchitecture.equals("arm64", ignoreCase = true)) &&
    supportedAbis.any { it.equals("arm64-v8a", ignoreCase = true) }
