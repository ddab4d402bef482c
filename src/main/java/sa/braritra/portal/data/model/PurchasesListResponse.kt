package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class PurchasesListResponse(
    val purchases: List<PurchaseListItemDto> = emptyList(),
)
