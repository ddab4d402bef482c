package sa.braritra.portal.data.model

/**
 * A body without a receipts key decodes to an empty list.
 */
@kotlinx.serialization.Serializable
data class HalaReceiptsResponse(
    val receipts: List<HalaReceiptRow> = emptyList(),
)
