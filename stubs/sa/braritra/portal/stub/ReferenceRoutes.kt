// STAND-IN: the stand-in portal's reference library (menu, recipes, mixes, materials, procedures)
// from stubs/seed.json, each behind its permission, and the security events the app reports (the recorded calls keep them). Not
// the real portal.
package sa.braritra.portal.stub

import kotlinx.serialization.json.JsonObject

fun StandInPortal.referenceRoutes() {
    fun ref() = seed["reference"] as JsonObject
    fun StandInPortal.User.may(flag: String) = permissions.bool(flag) == true
    fun detail(list: String, id: String?) = ref().list(list).firstOrNull { it.str("id") == id }

    route("GET", "menu") { req ->
        if (!req.user.may("canViewMenu")) return@route fail(403, "menu_disabled")
        ok(mapOf("categories" to ref()["menuCategories"], "items" to ref()["menuItems"]))
    }
    route("GET", "recipes/{id}") { req ->
        if (!req.user.may("canViewRecipes")) return@route fail(403, "recipes_disabled")
        val item = detail("menuItems", req.params["id"]) as? JsonObject ?: return@route fail(404, "not_found")
        ok(JsonObject(item + ("category" to item["categorySlug"]!!)))
    }
    route("GET", "mixes") { req ->
        if (!req.user.may("canViewMixes")) return@route fail(403, "mixes_disabled")
        ok(mapOf("items" to ref()["mixes"]))
    }
    route("GET", "mixes/{id}") { req ->
        if (!req.user.may("canViewMixes")) return@route fail(403, "mixes_disabled")
        ok(detail("mixes", req.params["id"]) ?: return@route fail(404, "not_found"))
    }
    route("GET", "materials") { req ->
        if (!req.user.may("canViewMaterials")) return@route fail(403, "forbidden")
        ok(mapOf("categories" to ref()["materialCategories"], "items" to ref()["materials"]))
    }
    route("GET", "procedures") { req ->
        if (!req.user.may("canViewOps")) return@route fail(403, "forbidden")
        ok(mapOf("items" to ref()["procedures"]))
    }
    route("POST", "security/event") { req ->
        if (req.json.str("kind") == null || req.json.str("section") == null) return@route fail(400, "kind_and_section_required")
        ok(emptyMap<String, Any>())
    }
}
