/*
 * Serializable payload holding user info, where employee and device default to null when the input
 * omits them.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserInfo,
    val employee: EmployeeInfo? = null,
    val device: DeviceMeta? = null,
)
