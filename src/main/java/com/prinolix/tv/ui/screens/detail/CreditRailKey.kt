/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.prinolix.tv.ui.screens.detail

public class CreditRailKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
