/*
 * A function that ignores its argument and always returns null.
 */
package com.drarero.mh.ui

internal object AgentScreenNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
