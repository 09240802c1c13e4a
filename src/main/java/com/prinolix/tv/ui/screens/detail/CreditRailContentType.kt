/*
 * Maps a list index to the content type computed for the item at that index.
 */
package com.prinolix.tv.ui.screens.detail

public class CreditRailContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
