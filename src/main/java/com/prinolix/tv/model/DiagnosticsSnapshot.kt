/*
 * Records three pass/fail checks and an optional message.
 */
package com.prinolix.tv.model

data class DiagnosticsSnapshot(
    val apiReachable: Boolean,
    val sessionValid: Boolean,
    val updateCheckOk: Boolean,
    val message: String?
)
