/*
 * Serializable wire shape pairing an employee ID with a categorized note text.
 */
package sa.braritra.portal.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class NoteWire(
    val employeeId: String,
    val category: String,
    val note: String,
)
