/*
 * Adapts a per-item key function to take an index, reading items[index] first.
 */
package com.drarero.mh.ui

class AltItemKeyLambda<T>(private val key: (item: T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
