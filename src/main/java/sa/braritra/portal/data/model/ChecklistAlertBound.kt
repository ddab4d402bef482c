/*
 * Serializable enum with two bound values, MIN and MAX; kotlinx.serialization encodes each by its
 * constant name.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ChecklistAlertBound { MIN, MAX }
