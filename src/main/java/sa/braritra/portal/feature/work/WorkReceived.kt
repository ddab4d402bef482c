/*
 * Serializable record pairing a received timestamp string and discrepancy string with its list of
 * line entries.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkReceived(val receivedAt : String,val discrepancy : String , val lines : List<WorkReceivedLine>)
