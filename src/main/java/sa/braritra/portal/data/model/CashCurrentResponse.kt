/*
 * Serializable actor and branches response; a missing shift decodes as null and a missing
 * branchShiftOpen as false.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CashCurrentResponse(
    val actor: CashActor,
    val branches: List<CashBranch>,
    val shift: CashShift? = null,
    val branchShiftOpen: Boolean = false,
)
