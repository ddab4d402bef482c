/*
 * Defines a fixed set of four view values for the cash feature.
 */
package sa.braritra.portal.feature.cash

enum class CashView { Main, OpenNew, AddExpense, Close }
