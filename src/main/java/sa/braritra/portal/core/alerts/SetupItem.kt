package sa.braritra.portal.core.alerts

/** A grant that the shift alerts still miss, one row of the alerts setup card. */
internal enum class SetupItem { NOTIFICATIONS, EXACT_ALARM, FULL_SCREEN, LOCATION, BACKGROUND_LOCATION, XIAOMI }
