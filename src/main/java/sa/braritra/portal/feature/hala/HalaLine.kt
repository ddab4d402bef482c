package sa.braritra.portal.feature.hala

/** Editable line — quantity kept as text so the field can be empty. */
data class HalaLine(val key: Int, val halaTypeId: String = "", val quantity: String = "")
