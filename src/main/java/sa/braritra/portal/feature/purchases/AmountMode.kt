/*
 * Two choices, INCLUSIVE and EXCLUSIVE, for how purchase amounts are handled.
 */
package sa.braritra.portal.feature.purchases

enum class AmountMode { INCLUSIVE, EXCLUSIVE }
