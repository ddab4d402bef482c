package sa.braritra.portal.feature.cash

import sa.braritra.portal.data.model.CashCurrentResponse

/** State الوردية. */
data class CashState(
    val loading: Boolean = false,
    val error: String? = null,

    /** بيانات الوردية الحالية (null = لا توجد وردية مفتوحة). */
    val data: CashCurrentResponse? = null,

    /** جاري فتح وردية جديدة؟ */
    val opening: Boolean = false,
    val openError: String? = null,

    /** جاري إضافة مصروف؟ */
    val addingExpense: Boolean = false,
    val addExpenseError: String? = null,
    val addExpenseOk: Boolean = false,

    /** عند null = لا توجد عملية حذف جارية. عند قيمة = ID المصروف الجاري حذفه. */
    val deletingExpenseId: String? = null,
    val deleteExpenseError: String? = null,

    /** إغلاق الوردية */
    val closing: Boolean = false,
    val closeError: String? = null,
    val closedDifference: Double? = null,
)
