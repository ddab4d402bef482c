/*
 * Exception whose message is the given serverMessage, also carrying an optional existingId.
 */
package sa.braritra.portal.data.repository

class DuplicatePurchaseException(
    val serverMessage: String,
    val existingId: String?,
) : Exception(serverMessage)
