/*
 * A function that ignores its argument and always returns null.
 */
package com.drarero.mh.ui

internal object AgentScreenSecondNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
