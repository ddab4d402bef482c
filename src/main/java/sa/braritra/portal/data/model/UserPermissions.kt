package sa.braritra.portal.data.model

// Parsed view over the opaque `permissions` JSON blob: a flat set of boolean
// capability flags.
//
// Lenient by design: unknown keys are ignored and a missing/blank blob denies
// everything (every capability defaults false).
data class UserPermissions(
    val canCloseCashShift: Boolean = false,
    val canViewMenu: Boolean = false,
    val canViewMixes: Boolean = false,
    val canViewRecipes: Boolean = false,
    val canViewOps: Boolean = false,
    val canViewMaterials: Boolean = false,
    val canViewChecklistReports: Boolean = false,
    val canViewHalaReceipts: Boolean = false,
    val canRecordPurchases: Boolean = false,
    val canViewFloats: Boolean = false,
    val canManageFloats: Boolean = false,
    val canInspectBranches: Boolean = false,
) {
    // Any menu/mixes/recipes/ops/materials surface is granted.
    val hasAnyReferenceAccess: Boolean
        get() = canViewMenu || canViewMixes || canViewRecipes || canViewOps || canViewMaterials

    companion object {
        /**
         * All flags false; as a data class, any parsed result with nothing granted compares equal
         * to this.
         */
        val NONE = UserPermissions()

        // Parse the `permissions` JSON string. Uses a tolerant per-flag probe
        // rather than a strict decode, so extra keys in the blob are ignored
        // and only the known booleans are read.
        fun fromJson(raw: String?): UserPermissions {
            // Null, empty or whitespace-only input denies every capability without probing any
            // key.
            if (raw.isNullOrBlank()) return NONE
            return UserPermissions(
                canCloseCashShift = raw.flag("canCloseCashShift"),
                canViewMenu = raw.flag("canViewMenu"),
                canViewMixes = raw.flag("canViewMixes"),
                canViewRecipes = raw.flag("canViewRecipes"),
                canViewOps = raw.flag("canViewOps"),
                canViewMaterials = raw.flag("canViewMaterials"),
                canViewChecklistReports = raw.flag("canViewChecklistReports"),
                canViewHalaReceipts = raw.flag("canViewHalaReceipts"),
                canRecordPurchases = raw.flag("canRecordPurchases"),
                canViewFloats = raw.flag("canViewFloats"),
                canManageFloats = raw.flag("canManageFloats"),
                canInspectBranches = raw.flag("canInspectBranches"),
            )
        }

        // True when `"<key>": true` appears in the blob. Whitespace-tolerant,
        // ignores other values (false / missing → false). Uses the first match.
        private fun String.flag(key: String): Boolean {
            // Matches only a bare boolean literal, so `"canViewMenu" : true` yields true, while
            // `"canViewMenu": "true"` or `1` never match and leave the flag false.
            val pattern = Regex(""""$key"\s*:\s*(true|false)""")
            // The first key with a boolean value decides; a later duplicate of the same key is
            // ignored.
            return pattern.find(this)?.groupValues?.get(1) == "true"
        }
    }
}
