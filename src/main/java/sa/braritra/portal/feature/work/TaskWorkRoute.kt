/*
 * Pulls a task id from a kind and id pair, a JSON object payload or a "task:" prefixed string,
 * returning null whenever the shape or id is not accepted.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object TaskWorkRoute {
  // Task ids are 1 to 64 letters, digits, '_' or '-'
  fun valid(id:String):Boolean=Regex("[A-Za-z0-9_-]{1,64}").matches(id)
  /**
   * Both must hold: the kind is exactly TASK_WORK and the id passes valid, so (TASK_WORK, "a-1")
   * gives "a-1".
   */
  fun from(kind:String?,taskId:String?):String?=if(kind=="TASK_WORK"&&taskId!=null&&valid(taskId))taskId else null
  fun fromPayload(raw:JsonElement?):String?{
    val o=raw as? JsonObject?:return null
    val k=o["kind"] as? JsonPrimitive
    val i=o["taskId"] as? JsonPrimitive
    // Number or boolean primitives are rejected, not converted to text.
    return if(k!=null&&k.isString&&i!=null&&i.isString)from(k.content,i.content)else null
  }
  /**
   * "task:ab_1" gives "ab_1"; "task:" leaves an empty id, which fails valid.
   */
  fun fromOpen(raw:String?):String?=raw?.takeIf{it.startsWith("task:")}?.removePrefix("task:")?.takeIf(::valid)
}
