/*
 * Adapts a per-item content-type function to take an index, reading items[index].
 */
package com.drarero.mh.ui

class AltItemContentTypeLambda<T>(private val contentType: (item: T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
