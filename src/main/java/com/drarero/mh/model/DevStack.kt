/*
 * Lists the optional tool stacks with their label and description resources. Each check command
 * asks a single tool for its version, e.g. node for WEB and gradle for ANDROID.
 */
package com.drarero.mh.model

import com.drarero.mh.R

/** Optional tool stacks; each is a runtime bundle whose check command proves it works. */
enum class DevStack(val labelRes: Int, val descriptionRes: Int, val bundleId: String, val checkCommand: String) {
    WEB(R.string.md_stack_web_label, R.string.md_stack_web_description, "stack-web", "node --version"),
    PYTHON(R.string.md_stack_python_label, R.string.md_stack_python_description, "stack-python", "python3 --version"),
    CPP(R.string.md_stack_cpp_label, R.string.md_stack_cpp_description, "stack-cpp", "cc --version"),
    PHP(R.string.md_stack_php_label, R.string.md_stack_php_description, "stack-php", "php --version"),
    ANDROID(R.string.md_stack_android_label, R.string.md_stack_android_description, "stack-android", "gradle --version"),
}
