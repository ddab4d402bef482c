/*
 * Serializable record of four strings, its quantity kept as text.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkLine(val key: String, val label: String, val unit: String, val quantity: String)
