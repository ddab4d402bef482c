/*
 * Serializable record of an optional branch id and a fixed-branch flag.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires hasFixedBranch; branchId may be absent.
 */
@Serializable
data class CashActor(
    val branchId: String? = null,
    val hasFixedBranch: Boolean,
)
