package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * A single line in a hala receipt — which hala type, how many, and a photo.
 */
@Serializable
data class HalaReceiptLine(
    val id: String,
    val halaType: HalaTypeDto? = null,
    val quantity: Double,
    val unit: String? = null,
    val photoUrl: String? = null,
    val note: String? = null,
)
