/*
 * Adapts a key function taking index and item into one taking only the index.
 */
package sa.braritra.portal.feature.violations

import kotlin.jvm.functions.Function1

class AttendanceLogItemsIndexedKey<T>(
    private val key: ((index: Int, item: T) -> Any),
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
