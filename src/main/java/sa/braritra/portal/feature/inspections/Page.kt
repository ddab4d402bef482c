/*
 * Names the inspection screens the feature can show; only Detail carries an id.
 */
package sa.braritra.portal.feature.inspections

internal sealed interface Page {
    data object List : Page
    data object New : Page
    data class Detail(val id: String) : Page
}
