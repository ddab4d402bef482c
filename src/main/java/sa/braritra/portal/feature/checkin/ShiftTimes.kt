/*
 * Pairs a shift's start and end instants; either may be null.
 */
package sa.braritra.portal.feature.checkin

import java.time.Instant

data class ShiftTimes(val start: Instant?, val end: Instant?)
