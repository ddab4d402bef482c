/*
 * Serializable checklist alert status with the values OPEN, ACKNOWLEDGED and RESOLVED, each
 * encoded by its name.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ChecklistAlertStatus { OPEN, ACKNOWLEDGED, RESOLVED }
