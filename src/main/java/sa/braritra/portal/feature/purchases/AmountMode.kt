package sa.braritra.portal.feature.purchases

/**
 * Declaration order fixes ordinal and values() order for both constants.
 */
enum class AmountMode { INCLUSIVE, EXCLUSIVE }
