/*
 * Enumerates the five input kinds a checklist entry may ask for.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ChecklistItemKind { TEXT, NUMBER, YESNO, CHOICE, PHOTO }
