/*
 * Serializable input pairing an operation key and expected version with evidence and lines.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable data class ReceiptActionInput(val operationKey:String,val expectedVersion:Int,val evidence:String,val lines:List<WorkLineInput>)
