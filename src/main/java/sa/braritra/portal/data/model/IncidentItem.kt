/*
 * Holds one incident record decoded with kotlinx.serialization, with time fields kept as plain
 * strings.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be absent from the input, but decoding fails if any of the five
 * non-null fields is missing.
 */
@Serializable
data class IncidentItem(
    val id: String,
    val kind: String,
    val status: String,
    val expectedEndAt: String,
    val triggeredAt: String,
    val branch: IncidentBranchInfo? = null,
    val reason: String? = null,
    val categoryId: String? = null,
    val categorySlug: String? = null,
    val ownerNote: String? = null
)
