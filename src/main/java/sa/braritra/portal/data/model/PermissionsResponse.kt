/*
 * Serializable payload pairing a list of permission items with one required cap value.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PermissionsResponse(
    val requests: List<PermissionItem>,
    val cap: PermissionCap,
)
