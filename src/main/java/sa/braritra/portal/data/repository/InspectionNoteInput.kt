/*
 * Groups the fields of one inspection note; the photo may be absent.
 */
package sa.braritra.portal.data.repository

import java.io.File

data class InspectionNoteInput(
    val employeeId: String,
    val category: String,
    val note: String,
    val photo: File?,
)
