/*
 * Runs the cash-shift flow on one screen. CashScreen owns a CashViewModel and a saveable view
 * selector, and switches between opening a shift, the open shift with its expenses, adding an
 * expense and closing the shift. Each sub-form keeps its typed input in its own remembered state
 * and calls the view model only on submit. Results come back as CashState flags and error codes,
 * which CashScreen watches to return to the main view. Receipt and closing-report photos go from
 * the camera into the app cache through a FileProvider URI.
 */
package sa.braritra.portal.feature.cash

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlin.math.abs
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Chip
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.data.model.CashShift
import sa.braritra.portal.feature.checklist.formatKsa

/**
 * Category keys paired with their label resources. The list order is the chip order, the key is
 * what addExpense receives, and CurrentShift compares it with each expense's category.
 */
private val CATEGORIES = listOf(
    "MILK" to R.string.cash_cat_MILK, "ICE" to R.string.cash_cat_ICE, "SUPPLIES" to R.string.cash_cat_SUPPLIES,
    "CLEANING" to R.string.cash_cat_CLEANING, "DELIVERY" to R.string.cash_cat_DELIVERY, "MAINTENANCE" to R.string.cash_cat_MAINTENANCE,
    "OTHER" to R.string.cash_cat_OTHER,
)
/**
 * Payment-method keys for the closing takings fields. They become the keys of the revenues JSON,
 * and only the CASH entry feeds the expected-cash reckoning.
 */
private val METHODS = listOf(
    "CASH" to R.string.cash_method_CASH, "MADA" to R.string.cash_method_MADA, "VISA" to R.string.cash_method_VISA,
    "MASTERCARD" to R.string.cash_method_MASTERCARD, "BANK_TRANSFER" to R.string.cash_method_BANK_TRANSFER,
    "JAHEZ" to R.string.cash_method_JAHEZ, "HUNGERSTATION" to R.string.cash_method_HUNGERSTATION,
)
/**
 * Discount kinds for the closing form, sent as their own JSON object in the same shape as
 * revenues.
 */
private val DISCOUNTS = listOf("LOYALTY" to R.string.cash_discount_LOYALTY, "FAMILY" to R.string.cash_discount_FAMILY, "INFLUENCER" to R.string.cash_discount_INFLUENCER)

/**
 * Two decimals with thousands grouping under Locale.US, so the digits and separators stay Western
 * whatever the device locale: 1234.5 becomes "1,234.50".
 */
private fun money(v: Double) = "%,.2f".format(Locale.US, v)

/** "{"CASH":120.0,…}" of the amounts typed, blanks left out. */
internal fun amountsJson(values: Map<String, String>): String =
    values.mapNotNull { (k, v) -> v.trim().toDoubleOrNull()?.let { "\"$k\":$it" } }.joinToString(",", "{", "}")

/** The cash that should be in the drawer: opening float, plus cash takings, less expenses paid in cash. */
internal fun expectedCash(shift: CashShift, cashRevenue: Double): Double = shift.openingCash + cashRevenue - shift.totalCashExpenses

/** A photo from the camera into the cache, as the receipt or the closing report. */
@Composable
private fun rememberCameraPhoto(prefix: String, onTaken: (File) -> Unit): () -> Unit {
    // The context is captured here because the returned lambda runs later, outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // The target file is kept in saveable state so the result callback still knows where the
    // picture was written if the activity is recreated while the camera is open.
    val target = rememberSaveable { mutableStateOf<File?>(null) }
    // TakePicture reports only success. The image is already in the file passed at launch, so
    // onTaken receives that file, and a cancelled capture leaves the caller's earlier photo
    // untouched.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) target.value?.let(onTaken) }
    return {
        // Each launch names a fresh file from the prefix and the current milliseconds, such as
        // cash_report_ followed by the time and .jpg, so a retake never overwrites the photo
        // already chosen.
        val file = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.jpg")
        target.value = file
        // The authority is the package name plus .fileprovider and must match a FileProvider
        // declared for the app; getUriForFile throws if that provider does not cover the cache
        // path.
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    }
}

/** The cash shift: open it with its float, add and delete expenses, and close it with its takings. */
@Composable
fun CashScreen(onClose: () -> Unit) {
    // Reaches the cash repository through the application's container; the cast requires the
    // application class to be JarPortalApp.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    // Held with plain remember rather than a ViewModelStore, so it lives only as long as this
    // composition, and a configuration change builds a new one that loads again.
    val vm = remember { CashViewModel(container.cashRepository) }
    val s by vm.state.collectAsState()
    // The sub-page shown. It is saveable, so it survives recreation even though the loaded data
    // does not.
    var view by rememberSaveable { mutableStateOf(CashView.Main) }
    // The Unit key never changes, so this loads once per composition.
    LaunchedEffect(Unit) { vm.load() }
    // addExpenseOk is a one-shot success flag. It is cleared so the same success does not act
    // twice, and the screen then returns to the main view.
    LaunchedEffect(s.addExpenseOk) { if (s.addExpenseOk) { vm.clearAddExpenseFlag(); view = CashView.Main } }
    // Back leaves a sub-page for the main view. On the main view it is not intercepted, so back
    // goes to whatever hosts this screen.
    BackHandler(enabled = view != CashView.Main) { view = CashView.Main }
    val shift = s.data?.shift
    // Keyed on the shift id: once a shift exists while the open form is showing, the form gives
    // way to the main view.
    LaunchedEffect(shift?.id) { if (shift != null && view == CashView.OpenNew) view = CashView.Main }
    val title = when (view) {
        CashView.Main -> R.string.cash_title
        CashView.OpenNew -> R.string.cash_open_title
        CashView.AddExpense -> R.string.cash_expense_title
        CashView.Close -> R.string.cash_close_title
    }
    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        // The header's back arrow behaves like BackHandler and closes the screen only from the
        // main view.
        JarHeader(stringResource(title)) { if (view == CashView.Main) onClose() else view = CashView.Main }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Branch order matters. Load state comes first, then the close result hides every form
            // until it is acknowledged, then the open form, which must come before the no-shift
            // card because it is reached while no shift exists.
            when {
                // The spinner shows only while there is no data yet; a reload with data present
                // keeps showing the old content.
                s.data == null && s.loading -> CircularProgressIndicator(color = Jar.olive)
                s.data == null -> {
                    Text(stringResource(cashError(s.error)), color = Jar.danger)
                    SecondaryAction(stringResource(R.string.purchases_retry), onClick = vm::load)
                }
                // Once closedDifference is set, this card takes over the screen until OK calls
                // acknowledgeClose.
                s.closedDifference != null -> JarCard(background = Jar.sageSoft) {
                    Text(stringResource(R.string.cash_close_success_title), color = Jar.sageText, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.cash_close_success_diff, money(s.closedDifference!!)), color = Jar.ink)
                    PrimaryAction(stringResource(R.string.action_ok)) { vm.acknowledgeClose(); view = CashView.Main }
                }
                view == CashView.OpenNew -> OpenShift(s, vm)
                // With no open shift, neither the expense page nor the close page can show. Below
                // this branch shift is non-null, which AddExpense, CloseShift and CurrentShift
                // rely on.
                shift == null -> JarCard {
                    Text(stringResource(R.string.cash_no_open_title), color = Jar.ink, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.cash_no_open_body), color = Jar.muted, fontSize = 13.sp)
                    PrimaryAction(stringResource(R.string.cash_open_button)) { view = CashView.OpenNew }
                }
                view == CashView.AddExpense -> AddExpense(shift, s, vm)
                view == CashView.Close -> CloseShift(shift, s, vm)
                else -> CurrentShift(shift, s, vm, onAdd = { view = CashView.AddExpense }, onClose = { view = CashView.Close })
            }
        }
    }
}

/**
 * Maps an error code to a message resource. Null and any unlisted code fall back to the generic
 * message, so an unexpected code still shows some text.
 */
internal fun cashError(code: String?): Int = when (code) {
    "already_open" -> R.string.cash_err_already_open
    "branch_required" -> R.string.cash_err_branch_required
    "shift_not_open" -> R.string.cash_err_shift_not_open
    "receipt_required" -> R.string.cash_err_receipt_required
    "closing_report_required" -> R.string.cash_err_closing_report_required
    "notes_required_for_variance" -> R.string.cash_err_notes_variance
    "description_required" -> R.string.cash_err_description_other
    "no_cash_access" -> R.string.cash_err_no_access
    else -> R.string.cash_err_generic
}

/**
 * Form for a new shift: a branch plus the counted opening cash. Its fields use plain remember, so
 * leaving the page discards what was typed.
 */
@Composable
private fun OpenShift(s: CashState, vm: CashViewModel) {
    val data = s.data!!
    // Starts from the actor's own branch. A user without a fixed branch picks one from the chips;
    // a fixed user only sees the branch name.
    var branchId by remember { mutableStateOf(data.actor.branchId) }
    var opening by remember { mutableStateOf("") }
    if (!data.actor.hasFixedBranch) {
        Text(stringResource(R.string.cash_open_branch_choose), color = Jar.ink, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            data.branches.forEach { b -> Chip(b.nameAr, branchId == b.id) { branchId = b.id } }
        }
    } else {
        // If the fixed branch is not in the branch list, no branch line is shown.
        data.branches.firstOrNull { it.id == branchId }?.let { Text(stringResource(R.string.cash_open_branch, it.nameAr), color = Jar.muted) }
    }
    OutlinedTextField(opening, { opening = it }, label = { Text(stringResource(R.string.cash_open_opening_cash)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Text(stringResource(R.string.cash_open_count_hint), color = Jar.muted, fontSize = 12.sp)
    s.openError?.let { Text(stringResource(cashError(it)), color = Jar.danger) }
    PrimaryAction(stringResource(R.string.cash_open_submit), enabled = !s.opening && opening.toDoubleOrNull() != null, fillWidth = true) {
        vm.openShift(opening.toDouble(), branchId)
    }
}

/**
 * Main view of an open shift: a header card, the expense list with a delete on each row, and
 * buttons that switch CashScreen's view through onAdd and onClose.
 */
@Composable
private fun CurrentShift(shift: CashShift, s: CashState, vm: CashViewModel, onAdd: () -> Unit, onClose: () -> Unit) {
    JarCard {
        Text(stringResource(R.string.cash_current_branch, shift.branch.nameAr), color = Jar.ink, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.cash_current_opened_at, formatKsa(shift.openedAt)), color = Jar.muted, fontSize = 13.sp)
        Text(stringResource(R.string.cash_current_opening, money(shift.openingCash)), color = Jar.ink)
    }
    Text(stringResource(R.string.cash_current_expenses_header), color = Jar.ink, fontWeight = FontWeight.SemiBold)
    if (shift.expenses.isEmpty()) Text(stringResource(R.string.cash_current_no_expenses), color = Jar.muted)
    shift.expenses.forEach { e ->
        JarCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A category key missing from CATEGORIES is labelled as Other.
                    Text(stringResource(CATEGORIES.firstOrNull { it.first == e.category }?.second ?: R.string.cash_cat_OTHER) + " · " + money(e.amount), color = Jar.ink)
                    e.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = Jar.muted, fontSize = 12.sp) }
                }
                // While any deletion is running, every delete button is disabled, so this list
                // starts only one at a time. A single tap deletes; there is no further
                // confirmation step here.
                SecondaryAction(stringResource(R.string.cash_expense_delete_confirm), enabled = s.deletingExpenseId == null, compact = true) { vm.deleteExpense(e.id) }
            }
        }
    }
    s.deleteExpenseError?.let { Text(stringResource(cashError(it)), color = Jar.danger) }
    PrimaryAction(stringResource(R.string.cash_add_expense_button), fillWidth = true, onClick = onAdd)
    SecondaryAction(stringResource(R.string.cash_close_button), fillWidth = true, onClick = onClose)
}

/**
 * Collects one expense. Paid-from-cash starts ticked, and a receipt photo is required before the
 * expense can be submitted.
 */
@Composable
private fun AddExpense(shift: CashShift, s: CashState, vm: CashViewModel) {
    var category by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var fromCash by remember { mutableStateOf(true) }
    var receipt by remember { mutableStateOf<File?>(null) }
    val capture = rememberCameraPhoto("cash_receipt") { receipt = it }
    Text(stringResource(R.string.cash_expense_category), color = Jar.ink, fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CATEGORIES.forEach { (key, label) -> Chip(stringResource(label), category == key) { category = key } }
    }
    OutlinedTextField(amount, { amount = it }, label = { Text(stringResource(R.string.cash_expense_amount)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The label marks the description as required only for OTHER, which matches the ready check
    // below.
    OutlinedTextField(description, { description = it }, modifier = Modifier.fillMaxWidth(), label = {
        Text(stringResource(if (category == "OTHER") R.string.cash_expense_description_required else R.string.cash_expense_description))
    })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(fromCash, { fromCash = it })
        Text(stringResource(R.string.cash_expense_paid_from_cash), color = Jar.ink)
    }
    Text(stringResource(R.string.cash_expense_receipt), color = Jar.ink, fontWeight = FontWeight.SemiBold)
    SecondaryAction(stringResource(if (receipt == null) R.string.cash_expense_capture else R.string.cash_expense_change), onClick = capture)
    s.addExpenseError?.let { Text(stringResource(cashError(it)), color = Jar.danger) }
    val value = amount.toDoubleOrNull()
    // Example: MILK with amount "12.5", a receipt and a blank description is ready. OTHER with the
    // same input is not ready until a description is typed, and an amount of "0" is never ready.
    val ready = category != null && value != null && value > 0 && receipt != null && (category != "OTHER" || description.isNotBlank())
    PrimaryAction(stringResource(R.string.cash_expense_submit), enabled = ready && !s.addingExpense, fillWidth = true) {
        // The description is trimmed and sent as null when it is blank. The !! operands hold
        // because the button is enabled only when ready is true.
        vm.addExpense(shift.id, category!!, value!!, description.trim().ifEmpty { null }, fromCash, receipt!!)
    }
}

/**
 * The closing form takes the takings per method, the discounts, the counted cash and a report
 * photo. A reconciliation card is recomputed on every keystroke.
 */
@Composable
private fun CloseShift(shift: CashShift, s: CashState, vm: CashViewModel) {
    // Maps are keyed by method or discount key. An untouched field has no entry, and amountsJson
    // leaves out blank or non-numeric values.
    val revenues = remember { mutableStateMapOf<String, String>() }
    val discounts = remember { mutableStateMapOf<String, String>() }
    var actual by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var report by remember { mutableStateOf<File?>(null) }
    val capture = rememberCameraPhoto("cash_report") { report = it }
    Text(stringResource(R.string.cash_close_revenues), color = Jar.ink, fontWeight = FontWeight.SemiBold)
    METHODS.forEach { (key, label) ->
        OutlinedTextField(revenues[key].orEmpty(), { revenues[key] = it }, label = { Text(stringResource(label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    Text(stringResource(R.string.cash_close_discounts), color = Jar.ink, fontWeight = FontWeight.SemiBold)
    DISCOUNTS.forEach { (key, label) ->
        OutlinedTextField(discounts[key].orEmpty(), { discounts[key] = it }, label = { Text(stringResource(label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    OutlinedTextField(actual, { actual = it }, label = { Text(stringResource(R.string.cash_close_actual)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Only the CASH field feeds the reckoning; a blank or non-numeric value counts as 0.
    val cashRevenue = revenues["CASH"]?.toDoubleOrNull() ?: 0.0
    // Example: opening 500, cash takings 1200 and cash expenses 150 give 1550 expected. A count of
    // 1540 then gives a difference of -10.
    val expected = expectedCash(shift, cashRevenue)
    // Null until the counted cash parses; a null difference hides the difference line and keeps
    // submit disabled.
    val difference = actual.toDoubleOrNull()?.minus(expected)
    JarCard {
        Text(stringResource(R.string.cash_close_reconcile), color = Jar.ink, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.cash_close_opening, money(shift.openingCash)), color = Jar.muted, fontSize = 13.sp)
        Text(stringResource(R.string.cash_close_cash_revenue, money(cashRevenue)), color = Jar.muted, fontSize = 13.sp)
        Text(stringResource(R.string.cash_close_cash_expenses, money(shift.totalCashExpenses)), color = Jar.muted, fontSize = 13.sp)
        Text(stringResource(R.string.cash_close_expected, money(expected)), color = Jar.ink)
        // The colour uses an exact zero test, while the notes rule below uses a 0.005 tolerance.
        difference?.let { Text(stringResource(R.string.cash_close_difference, money(it)), color = if (it == 0.0) Jar.sageText else Jar.warnText) }
    }
    // Notes are required once the difference is at least 0.005 either way: -0.004 needs no notes,
    // and -0.01 does.
    val needsNotes = difference != null && abs(difference) >= 0.005
    OutlinedTextField(notes, { notes = it }, modifier = Modifier.fillMaxWidth(), label = {
        Text(stringResource(if (needsNotes) R.string.cash_close_notes_required else R.string.cash_close_notes))
    })
    Text(stringResource(R.string.cash_close_report_title), color = Jar.ink, fontWeight = FontWeight.SemiBold)
    Text(stringResource(R.string.cash_close_report_help), color = Jar.muted, fontSize = 12.sp)
    SecondaryAction(stringResource(if (report == null) R.string.cash_expense_capture else R.string.cash_expense_change), onClick = capture)
    s.closeError?.let { Text(stringResource(cashError(it)), color = Jar.danger) }
    // Submit needs the counted cash, a report photo and, when there is a variance, notes. The
    // takings fields may all be left blank, which sends {}.
    val ready = difference != null && report != null && (!needsNotes || notes.isNotBlank())
    PrimaryAction(stringResource(R.string.cash_close_submit), enabled = ready && !s.closing, fillWidth = true) {
        vm.closeShift(shift.id, actual.toDouble(), notes.trim().ifEmpty { null }, amountsJson(revenues), amountsJson(discounts), report!!)
    }
}
