/*
 * Holds the state of the reference feature as one immutable value, grouped by section: menu,
 * recipe, single mix, mixes list, materials and procedures, each with its own loading flag,
 * nullable error message and nullable loaded response.
 */
package sa.braritra.portal.feature.reference

import sa.braritra.portal.data.model.MaterialsResponse
import sa.braritra.portal.data.model.MenuResponse
import sa.braritra.portal.data.model.MixDetail
import sa.braritra.portal.data.model.MixesListResponse
import sa.braritra.portal.data.model.ProceduresResponse
import sa.braritra.portal.data.model.RecipeDetail

/**
 * The defaults describe a fresh start: nothing loading, no errors or data, empty search text, and
 * null category filters and open procedure id. Since every property is a val, any update means
 * building a new instance.
 */
data class ReferenceState(
    val menuLoading: Boolean = false,
    val menuError: String? = null,
    val menu: MenuResponse? = null,
    val menuSearch: String = "",
    val menuCategoryFilter: String? = null,
    val recipeLoading: Boolean = false,
    val recipeError: String? = null,
    val recipe: RecipeDetail? = null,
    val mixLoading: Boolean = false,
    val mixError: String? = null,
    val mix: MixDetail? = null,
    val mixesLoading: Boolean = false,
    val mixesError: String? = null,
    val mixes: MixesListResponse? = null,
    val mixesSearch: String = "",
    val materialsLoading: Boolean = false,
    val materialsError: String? = null,
    val materials: MaterialsResponse? = null,
    val materialsSearch: String = "",
    val materialsCategoryFilter: String? = null,
    val proceduresLoading: Boolean = false,
    val proceduresError: String? = null,
    val procedures: ProceduresResponse? = null,
    val openProcedureId: String? = null,
)
