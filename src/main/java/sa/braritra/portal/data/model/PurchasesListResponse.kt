/*
 * Wraps the list of purchase items decoded from a serialized response.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * A missing purchases field decodes as an empty list, not null.
 */
@Serializable
data class PurchasesListResponse(
    val purchases: List<PurchaseListItemDto> = emptyList(),
)
