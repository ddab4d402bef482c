package sa.braritra.portal.feature.inspections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

/** One in-progress note row: who + category + text + a single optional photo. */
internal class NoteDraft(val key: Int) {
    /**
     * Each field is Compose state, so edits recompose whatever reads them.
     */
    var employeeId by mutableStateOf("")
    var category by mutableStateOf("")
    var note by mutableStateOf("")
    var photo by mutableStateOf<File?>(null)
}
