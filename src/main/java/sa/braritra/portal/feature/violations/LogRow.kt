/*
 * Pairs a calendar date with its optional attendance record and optional violation.
 */
package sa.braritra.portal.feature.violations

import java.time.LocalDate

import sa.braritra.portal.data.model.AttendanceDay
import sa.braritra.portal.data.model.ViolationDto

internal data class LogRow(val date: LocalDate, val day: AttendanceDay?, val violation: ViolationDto?)
