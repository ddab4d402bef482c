/*
 * Shows the Reference tab: a grid of sections, and inside each one a list, with a detail view for
 * recipes, mixes and procedures. ReferenceScreen keeps the current ReferenceView in remembered
 * state and derives from it the section id, the header title, the data load to start and the back
 * target. Every list and detail composable reads fields of the view model's state and passes them
 * through Loaded, which shows data first, then a spinner, then an error. Search text and category
 * filters live in the view model, but the filtering itself happens here, through matches.
 */
package sa.braritra.portal.feature.reference

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.math.BigDecimal
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Chip
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.MaterialsResponse
import sa.braritra.portal.data.model.MixDetail
import sa.braritra.portal.data.model.MixListItem
import sa.braritra.portal.data.model.MixesListResponse
import sa.braritra.portal.data.model.RecipeDetail
import sa.braritra.portal.data.model.UserPermissions
import sa.braritra.portal.feature.checklist.resolvePhotoUrl
import sa.braritra.portal.feature.common.MarkdownText
import sa.braritra.portal.feature.common.ProtectedContent

/**
 * The Reference tab: the sections the user may open, and in each a list with its details. Every
 * section shows under [ProtectedContent] with its own section id.
 */
@Composable
fun ReferenceScreen(permissions: UserPermissions) {
    // Without any reference access only a placeholder is shown, and the function returns before
    // the view model exists, so no load ever starts.
    if (!permissions.hasAnyReferenceAccess) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.placeholder_reference_body), color = Jar.muted, textAlign = TextAlign.Center)
        }
        return
    }
    // The application context is cast to JarPortalApp to reach its container; the cast throws if
    // the application is any other class.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    // Remembered without keys, so the view model lasts while this composable stays in the
    // composition and is created again if it re-enters.
    val vm = remember { ReferenceViewModel(container.referenceRepository) }
    // The State object is kept rather than read once, so the back lambda reads the current recipe
    // at the moment back is pressed.
    val stateDelegate = vm.state.collectAsState()
    // Starts on Sections and uses plain remember, so the open section is not restored after the
    // composition is recreated.
    val viewDelegate = remember { mutableStateOf(ReferenceView.Sections) }
    var view by viewDelegate

    // Keyed on view, so every switch to a list view starts that list's load, including a return
    // from a detail to its list; detail views start nothing here because the click handlers
    // already call loadRecipe, loadMix or openProcedure.
    LaunchedEffect(view) {
        when (view) {
            ReferenceView.Menu -> vm.loadMenu()
            ReferenceView.MixesList -> vm.loadMixes()
            ReferenceView.Materials -> vm.loadMaterials()
            ReferenceView.Ops -> vm.loadProcedures()
            else -> Unit
        }
    }
    // A detail goes back to its list (a mix opened from a recipe back to the recipe), a list to
    // the sections.
    val back = {
        view = when (view) {
            // Clearing the recipe matters for the MixDetail case below: with a recipe still set, a
            // mix later opened from the mixes list would go back to a stale recipe.
            ReferenceView.RecipeDetail -> ReferenceView.Menu.also { vm.clearRecipe() }
            // Example: Menu, then a recipe, then one of its mixes leaves recipe set, so back
            // returns to RecipeDetail; Mixes, then a mix, with recipe null, returns to MixesList.
            ReferenceView.MixDetail -> (if (stateDelegate.value.recipe != null) ReferenceView.RecipeDetail else ReferenceView.MixesList).also { vm.clearMix() }
            // Passing null clears the open procedure id that OpsDetail looks up.
            ReferenceView.OpsDetail -> ReferenceView.Ops.also { vm.openProcedure(null) }
            else -> ReferenceView.Sections
        }
    }
    // Disabled on Sections, so there back is handled by whatever lies outside this screen.
    BackHandler(enabled = view != ReferenceView.Sections, onBack = back)

    // Menu and RecipeDetail map to different section ids, so opening a recipe moves its content
    // under the "recipes" section of ProtectedContent.
    val section = when (view) {
        ReferenceView.Sections -> null
        ReferenceView.Menu -> "menu"
        ReferenceView.RecipeDetail -> "recipes"
        ReferenceView.MixesList, ReferenceView.MixDetail -> "mixes"
        ReferenceView.Materials -> "materials"
        ReferenceView.Ops, ReferenceView.OpsDetail -> "ops"
    }
    // A null section, which only happens on Sections, falls back to the tab's own title.
    val title = when (section) {
        "menu" -> R.string.ref_section_menu
        "recipes" -> R.string.ref_section_recipes
        "mixes" -> R.string.ref_section_mixes
        "materials" -> R.string.ref_section_materials
        "ops" -> R.string.ref_section_ops
        else -> R.string.nav_reference
    }
    Column(Modifier.fillMaxSize()) {
        // The header shows a back action only inside a section, and it is the same lambda the
        // system back handler runs.
        JarHeader(stringResource(title), if (section == null) null else back)
        if (section == null) {
            // The grid only sets the view; the LaunchedEffect above then starts the matching load.
            SectionsGrid(permissions) { view = it }
            return@Column
        }
        ProtectedContent(section) {
            // State is read inside the protected content, so only this lambda depends on it.
            val state = stateDelegate.value
            when (view) {
                // The click starts the recipe load and switches to RecipeDetail in the same
                // handler; Loaded then shows the spinner until the recipe arrives.
                ReferenceView.Menu -> MenuList(
                    state = state,
                    canViewRecipes = permissions.canViewRecipes,
                    onSearchChange = vm::setMenuSearch,
                    onCategoryChange = vm::setMenuCategoryFilter,
                    onOpenRecipe = { id ->
                        vm.loadRecipe(id)
                        view = ReferenceView.RecipeDetail
                    },
                )
                ReferenceView.RecipeDetail -> {
                    // Keyed on vm only, so the lambda keeps its identity across recompositions and
                    // RecipeDetailView is not handed a new callback each time.
                    val onOpenMix = remember(vm) {
                        { mixId: String ->
                            vm.loadMix(mixId)
                            // The load starts before the view switches, so MixDetail reads whatever
                            // mix state the load has set so far.
                            viewDelegate.value = ReferenceView.MixDetail
                        }
                    }
                    // Recipe ingredients call onOpenMix with a mix id alone, unlike the mixes
                    // list, which passes the whole item.
                    RecipeDetailView(loading = state.recipeLoading, error = state.recipeError, recipe = state.recipe, onOpenMix = onOpenMix)
                }
                ReferenceView.MixesList -> {
                    // Only the item id is passed to loadMix; the rest of the list item is not used
                    // here.
                    val onOpenMix = remember(vm) {
                        { item: MixListItem ->
                            vm.loadMix(item.id)
                            // Navigation to MixDetail happens right after the load call and does
                            // not wait for it to finish.
                            viewDelegate.value = ReferenceView.MixDetail
                        }
                    }
                    MixesList(
                        loading = state.mixesLoading,
                        error = state.mixesError,
                        items = state.mixes,
                        search = state.mixesSearch,
                        onSearchChange = vm::setMixesSearch,
                        onOpenMix = onOpenMix,
                    )
                }
                // No callbacks here, so ingredients inside a mix open nothing further.
                ReferenceView.MixDetail -> MixDetailView(loading = state.mixLoading, error = state.mixError, mix = state.mix)
                ReferenceView.Materials -> MaterialsList(
                    loading = state.materialsLoading,
                    error = state.materialsError,
                    items = state.materials,
                    search = state.materialsSearch,
                    category = state.materialsCategoryFilter,
                    onSearchChange = vm::setMaterialsSearch,
                    onCategoryChange = vm::setMaterialsCategoryFilter,
                )
                // Procedures are shown straight from the view model's loaded list; no search or
                // category filter applies to them.
                ReferenceView.Ops -> Loaded(state.proceduresLoading, state.proceduresError, state.procedures) { ops ->
                    ListColumn {
                        // sortedBy is stable, so procedures with equal order keep the server's
                        // order; LazyColumn keys must be unique, so two procedures sharing an id
                        // would make the list fail.
                        items(ops.items.sortedBy { it.order }, key = { it.id }) { p ->
                            JarCard(onClick = {
                                vm.openProcedure(p.id)
                                view = ReferenceView.OpsDetail
                            }) {
                                Text(pick(p.titleAr, p.titleEn), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                                Text(p.category, color = Jar.muted, fontSize = 13.sp)
                            }
                        }
                    }
                }
                ReferenceView.OpsDetail -> {
                    // The detail has no load of its own: it looks the open id up in the already
                    // loaded procedures list.
                    val p = state.procedures?.items?.firstOrNull { it.id == state.openProcedureId }
                    // A list that is not loaded, or an id missing from it, both show the not-found
                    // message through ErrorText.
                    if (p == null) ErrorText("not_found") else DetailColumn {
                        Text(pick(p.titleAr, p.titleEn), color = Jar.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        MarkdownText(pick(p.bodyAr, p.bodyEn))
                    }
                }
                // Never reached, because the Sections case returns from the Column before
                // ProtectedContent is called.
                ReferenceView.Sections -> Unit
            }
        }
    }
}

/**
 * Builds five tiles, each disabled by its own permission; a disabled tile gets the field
 * background, muted text and no click.
 */
@Composable
private fun SectionsGrid(permissions: UserPermissions, onOpen: (ReferenceView) -> Unit) {
    // The recipes tile opens Menu, since recipes are reached from menu items; with canViewRecipes
    // but not canViewMenu it still opens the menu section.
    val tiles = listOf(
        SectionTile("☕", R.string.ref_section_menu, ReferenceView.Menu, disabled = !permissions.canViewMenu),
        SectionTile("📖", R.string.ref_section_recipes, ReferenceView.Menu, disabled = !permissions.canViewRecipes),
        SectionTile("🧪", R.string.ref_section_mixes, ReferenceView.MixesList, disabled = !permissions.canViewMixes),
        SectionTile("📦", R.string.ref_section_materials, ReferenceView.Materials, disabled = !permissions.canViewMaterials),
        SectionTile("📋", R.string.ref_section_ops, ReferenceView.Ops, disabled = !permissions.canViewOps),
    )
    DetailColumn {
        Text(stringResource(R.string.ref_section_label), color = Jar.muted)
        // Lays the tiles out two to a row: five tiles make rows of 2, 2 and 1.
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { tile ->
                    JarCard(
                        Modifier.weight(1f),
                        background = if (tile.disabled) Jar.field else Jar.card,
                        onClick = if (tile.disabled) null else ({ onOpen(tile.target) }),
                    ) {
                        Text(tile.emoji, fontSize = 28.sp)
                        Text(stringResource(tile.titleRes), color = if (tile.disabled) Jar.muted else Jar.ink, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The spacer fills the empty half of a one-tile row, so the last tile keeps the
                // same width as the others.
                if (row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Filters and sorts inside Loaded, so this work happens only once the menu data exists.
 */
@Composable
private fun MenuList(
    state: ReferenceState,
    canViewRecipes: Boolean,
    onSearchChange: (String) -> Unit,
    onCategoryChange: (String?) -> Unit,
    onOpenRecipe: (String) -> Unit,
) = Loaded(state.menuLoading, state.menuError, state.menu) { menu ->
    val categories = menu.categories.sortedBy { it.order }
    // associate keeps insertion order, so the chips follow the sorted category order; for a
    // duplicate slug the later category's name wins.
    val names = categories.associate { it.slug to pick(it.nameAr, it.nameEn) }
    // Example: with the filter set to a category slug and the search "lat", an item shows only if
    // its slug equals that slug and either name contains "lat", ignoring case.
    val shown = menu.items.filter {
        (state.menuCategoryFilter == null || it.categorySlug == state.menuCategoryFilter) && matches(state.menuSearch, it.nameAr, it.nameEn)
    }
    ListColumn {
        // The search bar is the list's first item, so it scrolls away together with the results.
        item { SearchBar(state.menuSearch, onSearchChange, names.toList(), state.menuCategoryFilter, onCategoryChange) }
        if (shown.isEmpty()) item { Text(stringResource(R.string.ref_menu_empty), color = Jar.muted) }
        items(shown, key = { it.id }) { item ->
            JarCard(onClick = if (canViewRecipes) ({ onOpenRecipe(item.id) }) else null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(pick(item.nameAr, item.nameEn), color = Jar.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Text(stringResource(R.string.ref_price_label, amount(item.salePrice)), color = Jar.olive)
                }
                // An item whose slug matches no category shows the uncategorized label.
                Text(names[item.categorySlug] ?: stringResource(R.string.ref_menu_uncategorized), color = Jar.muted, fontSize = 13.sp)
                // A blank description is left out rather than shown as an empty line.
                pick(item.descriptionAr, item.descriptionEn).takeIf { it.isNotBlank() }?.let { Text(it, color = Jar.ink, fontSize = 13.sp) }
                if (canViewRecipes) Text(stringResource(R.string.ref_view_recipe), color = Jar.olive, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Ingredients of kind "mix" that carry a refId become clickable and hand that id to onOpenMix.
 */
@Composable
internal fun RecipeDetailView(loading: Boolean, error: String?, recipe: RecipeDetail?, onOpenMix: (String) -> Unit) =
    Loaded(loading, error, recipe) { r ->
        DetailColumn {
            Text(pick(r.nameAr, r.nameEn), color = Jar.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.ref_price_label, amount(r.salePrice)), color = Jar.olive)
            pick(r.descriptionAr, r.descriptionEn).takeIf { it.isNotBlank() }?.let { Text(it, color = Jar.ink) }
            Text(stringResource(R.string.ref_ingredients), color = Jar.ink, fontWeight = FontWeight.Bold)
            r.ingredients.forEach { i ->
                val mixId = i.refId?.takeIf { i.kind == "mix" }
                // The nested braces build a click lambda only when mixId is present; null makes
                // the line not clickable.
                Ingredient(pick(i.nameAr, i.nameEn), i.quantity, i.unit, i.note, mixId?.let { { onOpenMix(it) } }, isMix = i.kind == "mix")
            }
            Method(pick(r.methodAr, r.methodEn))
        }
    }

/**
 * Filters by name search only; unlike menu and materials, it passes no categories, so no chips are
 * shown.
 */
@Composable
internal fun MixesList(
    loading: Boolean,
    error: String?,
    items: MixesListResponse?,
    search: String,
    onSearchChange: (String) -> Unit,
    onOpenMix: (MixListItem) -> Unit,
) = Loaded(loading, error, items) { mixes ->
    val shown = mixes.items.filter { matches(search, it.nameAr, it.nameEn) }
    ListColumn {
        item { SearchBar(search, onSearchChange) }
        if (shown.isEmpty()) item { Text(stringResource(R.string.ref_menu_empty), color = Jar.muted) }
        items(shown, key = { it.id }) { mix ->
            JarCard(onClick = { onOpenMix(mix) }) {
                Text(pick(mix.nameAr, mix.nameEn), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                Text(mix.category, color = Jar.muted, fontSize = 13.sp)
                // The yield line appears only when yieldAmount is present.
                mix.yieldAmount?.let { Text("${stringResource(R.string.ref_yield)}: $it", color = Jar.ink, fontSize = 13.sp) }
            }
        }
    }
}

/**
 * Detail of a single mix; its ingredients and method images are drawn inline in one scrolling
 * column.
 */
@Composable
internal fun MixDetailView(loading: Boolean, error: String?, mix: MixDetail?) = Loaded(loading, error, mix) { m ->
    DetailColumn {
        Text(pick(m.nameAr, m.nameEn), color = Jar.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        pick(m.descriptionAr, m.descriptionEn).takeIf { it.isNotBlank() }?.let { Text(it, color = Jar.ink) }
        // yieldAmount wins over the quantity; otherwise 1.50 with unit "L" gives "1.5 L", a null
        // unit leaves "1.5 " with a trailing space, and with neither value there is no yield line.
        val yieldText = m.yieldAmount ?: m.yieldQuantity?.let { "${amount(it, plain = true)} ${m.yieldUnit.orEmpty()}" }
        yieldText?.let { Text("${stringResource(R.string.ref_yield)}: $it", color = Jar.ink) }
        // Shelf life is shown only when the mix has a value for it.
        m.shelfLifeDays?.let { Text("${stringResource(R.string.ref_shelf_life)}: ${stringResource(R.string.ref_shelf_life_days, it)}", color = Jar.ink) }
        Text(stringResource(R.string.ref_ingredients), color = Jar.ink, fontWeight = FontWeight.Bold)
        // A null onOpen is passed, so mixes inside a mix are tagged as mixes but cannot be opened.
        m.ingredients.forEach { i -> Ingredient(pick(i.nameAr, i.nameEn), i.quantity, i.unit, i.note, null, isMix = i.kind == "mix") }
        Method(pick(m.methodAr, m.methodEn))
        if (m.methodImages.isNotEmpty()) {
            Text(stringResource(R.string.ref_method_images), color = Jar.ink, fontWeight = FontWeight.Bold)
            // Each URL goes through resolvePhotoUrl, and each image is cropped to a fixed height
            // of 180 dp.
            m.methodImages.forEach { url ->
                AsyncImage(model = resolvePhotoUrl(url), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(180.dp))
            }
        }
    }
}

/**
 * Materials are display only: the cards have no click, and the category and search come in from
 * the view model's state.
 */
@Composable
internal fun MaterialsList(
    loading: Boolean,
    error: String?,
    items: MaterialsResponse?,
    search: String,
    category: String?,
    onSearchChange: (String) -> Unit,
    onCategoryChange: (String?) -> Unit,
) = Loaded(loading, error, items) { materials ->
    val names = materials.categories.associate { it.slug to pick(it.nameAr, it.nameEn) }
    // The same rule as the menu: the category filter must match when set, and the search must
    // match either name.
    val shown = materials.items.filter { (category == null || it.categorySlug == category) && matches(search, it.nameAr, it.nameEn) }
    ListColumn {
        item { SearchBar(search, onSearchChange, names.toList(), category, onCategoryChange) }
        if (shown.isEmpty()) item { Text(stringResource(R.string.ref_menu_empty), color = Jar.muted) }
        items(shown, key = { it.id }) { m ->
            JarCard {
                Text(pick(m.nameAr, m.nameEn), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops a null unit or brand; for example "Dairy · L" when there is
                // no brand. The category label is never null because of its fallback.
                Text(listOfNotNull(names[m.categorySlug] ?: stringResource(R.string.ref_menu_uncategorized), m.unit, m.brand).joinToString(" · "), color = Jar.muted, fontSize = 13.sp)
                m.notes?.let { Text(it, color = Jar.ink, fontSize = 13.sp) }
            }
        }
    }
}

/** The search field, and when [categories] are given the category chips, "all" first. */
@Composable
private fun SearchBar(
    search: String,
    onSearchChange: (String) -> Unit,
    categories: List<Pair<String, String>> = emptyList(),
    category: String? = null,
    onCategoryChange: (String?) -> Unit = {},
) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Every keystroke goes straight to onSearchChange, and the field shows whatever search value
    // comes back.
    OutlinedTextField(
        value = search,
        onValueChange = onSearchChange,
        label = { Text(stringResource(R.string.ref_menu_search_hint)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Callers that pass no categories get the field alone.
    if (categories.isNotEmpty()) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "all" chip is selected when category is null, and tapping it sends null to clear
            // the filter.
            Chip(stringResource(R.string.ref_menu_filter_all), category == null) { onCategoryChange(null) }
            // Tapping the already selected chip sends the same slug again rather than clearing the
            // filter.
            categories.forEach { (slug, name) -> Chip(name, category == slug) { onCategoryChange(slug) } }
        }
    }
}

/** One ingredient line; a mix with its id opens that mix when [onOpen] is given. */
@Composable
private fun Ingredient(name: String, quantity: Double, unit: String, note: String?, onOpen: (() -> Unit)?, isMix: Boolean) =
    JarCard(background = Jar.field, onClick = onOpen) {
        // The amount comes first, then the name, which takes the remaining width, then a tag
        // marking a mix or a plain item.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A plain amount drops trailing zeros: 2.0 shows as "2" and 0.250 as "0.25".
            Text("${amount(quantity, plain = true)} $unit", color = Jar.olive, fontWeight = FontWeight.SemiBold)
            Text(name, color = Jar.ink, modifier = Modifier.weight(1f))
            Pill(stringResource(if (isMix) R.string.reference_tag_mix else R.string.reference_tag_item), if (isMix) Tone.Good else Tone.Neutral)
        }
        note?.let { Text(it, color = Jar.muted, fontSize = 13.sp) }
        // The open hint appears only on lines that can actually be opened.
        if (onOpen != null) Text(stringResource(R.string.ref_tap_to_open_mix), color = Jar.olive, fontSize = 12.sp)
    }

/**
 * The method heading is always shown; a blank method shows the no-method text instead of empty
 * markdown.
 */
@Composable
private fun Method(method: String) {
    Text(stringResource(R.string.ref_method), color = Jar.ink, fontWeight = FontWeight.Bold)
    if (method.isBlank()) Text(stringResource(R.string.ref_no_method), color = Jar.muted) else MarkdownText(method)
}

/** A spinner while the first load runs, the error's message when it failed, then [content]. */
@Composable
private fun <T> Loaded(loading: Boolean, error: String?, data: T?, content: @Composable (T) -> Unit) = when {
    // Data is checked first, so a reload that keeps the old data shows that data instead of the
    // spinner.
    data != null -> content(data)
    loading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Jar.olive) }
    // An error shows only when there is no data and nothing is loading; when all three are empty,
    // nothing is drawn.
    error != null -> ErrorText(error)
    else -> Unit
}

/**
 * The error strings are codes; any code not listed here, including a raw message, shows the
 * generic error text.
 */
@Composable
private fun ErrorText(code: String) = Text(
    stringResource(
        when (code) {
            "menu_disabled" -> R.string.ref_err_menu_disabled
            "mixes_disabled" -> R.string.ref_err_mixes_disabled
            "recipes_disabled" -> R.string.ref_err_recipes_disabled
            "not_found" -> R.string.ref_err_not_found
            else -> R.string.ref_err_generic
        },
    ),
    color = Jar.dangerText,
    modifier = Modifier.padding(16.dp),
)

/**
 * Shared lazy list for the search lists, with 16 dp padding and 8 dp between items.
 */
@Composable
private fun ListColumn(content: LazyListScope.() -> Unit) = LazyColumn(
    Modifier.fillMaxSize(),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

/**
 * verticalScroll comes before padding, so the padding scrolls together with the content.
 */
@Composable
private fun DetailColumn(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

/**
 * A blank search matches everything; otherwise the trimmed text must appear in some non-null name,
 * so " lat " matches "Latte" and a null name never matches.
 */
private fun matches(search: String, vararg names: String?) =
    search.isBlank() || names.any { it?.contains(search.trim(), ignoreCase = true) == true }

/** A price with two decimals, or with [plain] a quantity without trailing zeros. */
private fun amount(value: Double, plain: Boolean = false): String =
    if (plain) BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() else String.format(Locale.US, "%.2f", value)
