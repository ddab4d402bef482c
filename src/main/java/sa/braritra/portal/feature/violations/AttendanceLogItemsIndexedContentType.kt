package sa.braritra.portal.feature.violations

import kotlin.jvm.functions.Function1

class AttendanceLogItemsIndexedContentType<T>(
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The item is read for its bounds check only; every item shares the same content type.
        items[index]
        // Returning null for every index puts all items under one shared type.
        return null
    }
}
