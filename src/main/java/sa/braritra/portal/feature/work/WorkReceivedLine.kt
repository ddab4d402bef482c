/*
 * One serializable line entry; every field, quantities included, is kept as a String.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkReceivedLine(val key : String,val unit : String,val receivedQuantity : String,val difference : String )
