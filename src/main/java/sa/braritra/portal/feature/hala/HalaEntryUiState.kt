/*
 * Form state for hala entry: starts with types loading and a single line, then tracks the note,
 * submission, error and resulting receipt id.
 */
package sa.braritra.portal.feature.hala

import sa.braritra.portal.data.model.HalaTypeDto

data class HalaEntryUiState(
    val loadingTypes: Boolean = true,
    val loadError: String? = null,
    val types: List<HalaTypeDto> = emptyList(),
    val lines: List<HalaLine> = listOf(HalaLine(0)),
    val note: String = "",
    val submitting: Boolean = false,
    val error: String? = null,
    val doneReceiptId: String? = null,
)
