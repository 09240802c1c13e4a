/*
 * Gives a content-type function that returns null for any item.
 */
package com.prinolix.tv.ui.screens.detail

public final class CreditRailNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        /**
         * Exposes INSTANCE as a static field, with no getter.
         */
        @JvmField
        val INSTANCE: CreditRailNoContentType = CreditRailNoContentType()
    }
}
