/*
 * Serializable category and branch lists, each decoding to an empty list when absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseFormDataResponse(
    val categories: List<PurchaseCategoryDto> = emptyList(),
    val branches: List<PurchaseBranchDto> = emptyList()
)
