/*
 * Kotlinx-serializable branch record with two required string fields, id and nameAr.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseBranchDto(
    val id: String,
    val nameAr: String,
)
