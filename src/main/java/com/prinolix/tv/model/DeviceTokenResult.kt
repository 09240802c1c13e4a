/*
 * A device token outcome: pending, approved with a session, or rejected with a message.
 */
package com.prinolix.tv.model

sealed interface DeviceTokenResult {
    data object Pending : DeviceTokenResult
    data class Approved(val session: AuthenticatedSession) : DeviceTokenResult
    data class Rejected(val message: String) : DeviceTokenResult
}
