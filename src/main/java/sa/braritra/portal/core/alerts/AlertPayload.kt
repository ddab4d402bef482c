package sa.braritra.portal.core.alerts

/** What an attendance alert says: its kind ("checkin" or "checkout"), time, branch, distance and the user's first name. */
internal data class AlertPayload(
    val kind: String,
    val timeIso: String,
    val branchAr: String?,
    val branchEn: String?,
    val distanceM: Int?,
    val name: String,
)
