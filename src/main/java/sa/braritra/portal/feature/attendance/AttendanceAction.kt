/*
 * Two possible directions of an attendance punch: in or out.
 */
package sa.braritra.portal.feature.attendance

enum class AttendanceAction { In, Out }
