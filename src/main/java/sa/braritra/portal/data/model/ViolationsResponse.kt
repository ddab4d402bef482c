/*
 * Wraps a serializable list of violation records as one response object.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ViolationsResponse(val violations: List<ViolationDto>)
