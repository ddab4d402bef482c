/*
 * Holds a choice's value plus a required labelAr and an optional labelEn.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Because labelEn has a default, input without it still decodes, giving null.
 */
@Serializable
data class ChecklistChoice(val value: String, val labelAr: String, val labelEn: String? = null)
