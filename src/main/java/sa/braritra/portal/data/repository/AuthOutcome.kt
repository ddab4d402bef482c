package sa.braritra.portal.data.repository

/** The result of a device authorization request. */
sealed interface AuthOutcome {
    /** The device was approved. */
    data class Approved(val userName: String) : AuthOutcome

    /** The device is not approved yet. */
    data class Pending(
        val deviceId: String,
        val userName: String,
        val lockedTo: String? = null,
    ) : AuthOutcome

    /** The device was revoked. */
    data class Revoked(val deviceId: String) : AuthOutcome

    /** The request failed, with an error code and an optional message. */
    data class Error(val code: String, val message: String?) : AuthOutcome
}
