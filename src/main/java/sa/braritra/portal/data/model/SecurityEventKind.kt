/*
 * Lists the security event kinds; kotlinx serialization writes each as its constant name.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class SecurityEventKind {
    PROTECTED_SECTION_VIEW,
    SCREENSHOT_TAKEN,
    SCREENSHOT_CALLBACK_FIRED
}
