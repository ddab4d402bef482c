/*
 * Enumerates the five HR sections, from Menu through Payslip.
 */
package sa.braritra.portal.feature.hr

enum class HrSection { Menu, Permissions, NewPermission, Attendance, Payslip }
