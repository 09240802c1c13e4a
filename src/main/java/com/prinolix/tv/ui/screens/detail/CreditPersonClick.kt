/*
 * Turns a credit into a no-argument click action that reports the credit's person id.
 */
package com.prinolix.tv.ui.screens.detail

import com.prinolix.tv.model.MediaCredit

internal class CreditPersonClick(private val credit: MediaCredit, private val onPersonSelected: (Int) -> Unit) :
    () -> Unit {
    override fun invoke() {
        val personId = credit.personId
        // Credits with a null person id make the click do nothing.
        if (personId != null) {
            onPersonSelected.invoke(personId)
        }
    }
}
