/*
 * Serializable record of one water value with its time text and a note.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable data class WaterHistory(val value:Double,val at:String,val note:String)
