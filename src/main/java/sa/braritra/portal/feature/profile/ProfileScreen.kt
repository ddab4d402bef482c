/*
 * Renders the Profile tab as one composable that gets the app container from the application
 * context, loads the user's photo once, and builds its tile grid from the permission flags.
 * Remembered local flags drive three dialogs (photo source, language and sign-out) and the upload
 * caption. A tile click either passes an Overlay to the caller through onOverlay, or sets
 * tileScreen, which makes the composable return early and draw a cash or hala screen in place of
 * the tab. Photos are captured or copied into fixed cache files and then uploaded through the HR
 * repository. A language choice is applied locally, reported to the server in the background, and
 * followed by recreating the Activity.
 */
package sa.braritra.portal.feature.profile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil3.compose.AsyncImage
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.i18n.LocaleManager
import sa.braritra.portal.core.ui.InitialsAvatar
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.data.model.SetLocaleRequest
import sa.braritra.portal.data.model.UserPermissions
import sa.braritra.portal.feature.cash.CashScreen
import sa.braritra.portal.feature.hala.HalaEntryScreen
import sa.braritra.portal.feature.hala.HalaReceiptsScreen
import sa.braritra.portal.feature.shell.Overlay

/**
 * Definition of one tile on the profile screen: icon, label, badge count
 * and click action.
 */
private class TileSpec(
    val icon: ImageVector,
    val label: Int,
    val badge: Int,
    val onClick: () -> Unit,
)

/**
 * The Profile tab: photo, name and role, the tiles the user's permissions allow, the inbox entry,
 * the app's language, sign-out with a confirmation, and the version line.
 */
@Composable
fun ProfileScreen(
    userName: String,
    permissions: UserPermissions,
    unreadNotifications: Int,
    onOverlay: (Overlay) -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    /**
     * The cast requires the application class to be JarPortalApp; with any other Application it
     * throws ClassCastException.
     */
    val container = (context.applicationContext as JarPortalApp).container
    val scope = rememberCoroutineScope()
    /**
     * These flags use plain remember, unlike tileScreen. They are lost when the Activity is
     * recreated, for example after a language change, and the photo is then fetched again.
     */
    var photoUrl by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    var uploadFailed by remember { mutableStateOf(false) }
    var choosePhoto by remember { mutableStateOf(false) }
    var chooseLanguage by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    // The shell's hala and cash shift entries open in the Profile tab's place; back returns to it.
    var tileScreen by rememberSaveable { mutableStateOf<Int?>(null) }
    /**
     * Keyed on Unit, so it runs once while this composable stays in composition. Because it sits
     * above the early return, opening a tile screen does not restart it. A failed fetch becomes
     * null, and the initials avatar is shown.
     */
    LaunchedEffect(Unit) { photoUrl = container.hrV2Repository.myPhoto().getOrNull() }
    /**
     * While a tile screen is chosen, only that screen is drawn and the function returns. Nothing
     * below is composed: not the launchers, not the tiles, and not the dialogs. BackHandler is
     * registered only here, so back clears the choice and brings the tab back.
     */
    tileScreen?.let { entry ->
        BackHandler { tileScreen = null }
        // The key is the string resource id set by the tile. Any id other than these two, which
        // includes shell_hala_log, opens the receipts log.
        when (entry) {
            R.string.shell_receive_hala -> HalaEntryScreen { tileScreen = null }
            R.string.cash_title -> CashScreen { tileScreen = null }
            else -> HalaReceiptsScreen { tileScreen = null }
        }
        return
    }

    /**
     * The flags are set before launching, so the caption switches to the uploading text at once,
     * and a previous failure is cleared on each attempt. photoUrl changes only on success, so a
     * failed upload keeps the old photo. uploading is reset after either outcome.
     */
    fun upload(file: File) {
        uploading = true
        uploadFailed = false
        scope.launch {
            container.hrV2Repository.uploadPhoto(file)
                .onSuccess { photoUrl = it }
                .onFailure { uploadFailed = true }
            uploading = false
        }
    }
    /**
     * One fixed cache path, remembered across recompositions. Each capture overwrites the previous
     * one, and the camera writes to it through the FileProvider Uri built in the photo dialog.
     */
    val cameraFile = remember { File(context.cacheDir, "profile_photo.jpg") }
    /**
     * TakePicture reports whether the image was saved, so a cancelled capture uploads nothing.
     */
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) upload(cameraFile) }
    /**
     * GetContent yields null when the user cancels. A picked item is copied into its own fixed
     * cache file, overwriting earlier picks, so the repository receives a File and not a content
     * Uri.
     */
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val file = File(context.cacheDir, "profile_pick.jpg")
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            upload(file)
        }
    }

    /**
     * listOfNotNull drops the null entries for permissions the user lacks, and list order is
     * display order. The first four tiles are always present. For example, a user with only
     * canCloseCashShift gets six tiles: the four fixed ones plus cash and receive hala, both gated
     * on that same flag. Floats appears with either the view or the manage permission.
     */
    val tiles = listOfNotNull(
        TileSpec(Icons.Filled.EventAvailable, R.string.profile_tile_attendance, 0) { onOverlay(Overlay.AttendanceLog) },
        TileSpec(Icons.Filled.Gavel, R.string.profile_tile_violations, 0) { onOverlay(Overlay.Violations) },
        TileSpec(Icons.Filled.Schedule, R.string.profile_tile_permission, 0) { onOverlay(Overlay.Hr) },
        TileSpec(Icons.Filled.Payments, R.string.profile_tile_payslip, 0) { onOverlay(Overlay.Hr) },
        if (permissions.canRecordPurchases) TileSpec(Icons.Filled.ReceiptLong, R.string.profile_tile_my_purchases, 0) { onOverlay(Overlay.MyPurchases) } else null,
        if (permissions.canViewChecklistReports) TileSpec(Icons.Filled.Checklist, R.string.profile_tile_checklist_reports, 0) { onOverlay(Overlay.ChecklistReports) } else null,
        if (permissions.canViewFloats || permissions.canManageFloats) TileSpec(Icons.Filled.AccountBalanceWallet, R.string.profile_tile_floats, 0) { onOverlay(Overlay.Floats) } else null,
        if (permissions.canCloseCashShift) TileSpec(Icons.Filled.PointOfSale, R.string.cash_title, 0) { tileScreen = R.string.cash_title } else null,
        if (permissions.canCloseCashShift) TileSpec(Icons.Filled.Inventory, R.string.shell_receive_hala, 0) { tileScreen = R.string.shell_receive_hala } else null,
        if (permissions.canViewHalaReceipts) TileSpec(Icons.Filled.History, R.string.shell_hala_log, 0) { tileScreen = R.string.shell_hala_log } else null,
    )

    /**
     * The whole tab scrolls as one column, so the tile grid and the cards below it share a single
     * scroll state.
     */
    Column(
        Modifier.fillMaxSize().background(Jar.ground).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        JarCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Tapping the circular avatar only opens the photo-source dialog. The upload
                // starts from the launcher callbacks.
                Box(Modifier.size(72.dp).clip(CircleShape).clickable { choosePhoto = true }) {
                    if (photoUrl != null) {
                        AsyncImage(photoUrl, stringResource(R.string.profile_photo_cd), container.imageLoader, Modifier.size(72.dp), contentScale = ContentScale.Crop)
                    } else {
                        InitialsAvatar(userName, 72.dp)
                    }
                }
                Column {
                    Text(userName, color = Jar.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // roleLabel returns null for a missing or unrecognised role, and then no role
                    // line is shown.
                    roleLabel(container.securePrefs.role)?.let { Text(stringResource(it), color = Jar.muted) }
                    // An upload in progress takes precedence over a failure when the caption is
                    // chosen. The red colour follows only uploadFailed.
                    Text(
                        stringResource(
                            when {
                                uploading -> R.string.profile_photo_uploading
                                uploadFailed -> R.string.profile_photo_upload_failed
                                else -> R.string.profile_photo_caption
                            },
                        ),
                        color = if (uploadFailed) Jar.danger else Jar.muted, fontSize = 12.sp,
                    )
                }
            }
        }
        // Tiles are laid out two per row. For example, seven tiles give rows of 2, 2, 2 and 1.
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { t ->
                    Box(Modifier.weight(1f)) {
                        JarCard(onClick = t.onClick) {
                            Icon(t.icon, contentDescription = null, tint = Jar.olive)
                            Text(stringResource(t.label), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                            if (t.badge > 0) Pill(t.badge.toString(), Tone.Danger)
                        }
                    }
                }
                // A lone last tile is paired with an equal-weight spacer, so it keeps half the
                // width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        JarCard {
            Text(stringResource(R.string.profile_notifications), color = Jar.ink, fontWeight = FontWeight.Bold)
            // This is read during composition and is not observed state. A change to the system
            // setting shows up only when something else recomposes the screen.
            val on = NotificationManagerCompat.from(context).areNotificationsEnabled()
            Text(stringResource(if (on) R.string.profile_notifications_on else R.string.profile_notifications_off), color = Jar.muted, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryAction(stringResource(R.string.profile_notifications_button)) { onOverlay(Overlay.Notifications) }
                // The unread count shows as a danger pill only when it is positive.
                if (unreadNotifications > 0) Pill(unreadNotifications.toString(), Tone.Danger)
            }
        }
        JarCard {
            Text(stringResource(R.string.profile_language), color = Jar.ink, fontWeight = FontWeight.Bold)
            SecondaryAction(stringResource(R.string.profile_lang_button)) { chooseLanguage = true }
        }
        SecondaryAction(stringResource(R.string.profile_hr_button), fillWidth = true) { onOverlay(Overlay.Hr) }
        SecondaryAction(stringResource(R.string.profile_signout), fillWidth = true) { confirmSignOut = true }
        // The version name and code come from the generated BuildConfig of this build.
        Text(stringResource(R.string.version_line, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), color = Jar.muted, fontSize = 12.sp)
    }

    /**
     * Camera is the confirm button and gallery is the dismiss button. Both close the dialog before
     * launching, so it does not reappear when the result returns.
     */
    if (choosePhoto) {
        AlertDialog(
            onDismissRequest = { choosePhoto = false },
            title = { Text(stringResource(R.string.profile_photo_choose_title)) },
            confirmButton = {
                TextButton({
                    choosePhoto = false
                    // The authority must match the FileProvider declared in the manifest;
                    // otherwise getUriForFile throws IllegalArgumentException.
                    camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cameraFile))
                }) { Text(stringResource(R.string.profile_photo_camera)) }
            },
            dismissButton = {
                TextButton({ choosePhoto = false; gallery.launch("image/*") }) { Text(stringResource(R.string.profile_photo_gallery)) }
            },
        )
    }
    if (chooseLanguage) {
        AlertDialog(
            onDismissRequest = { chooseLanguage = false },
            title = { Text(stringResource(R.string.lang_picker_title)) },
            text = {
                Column {
                    // Three choices: Arabic, English, and an empty tag labelled as automatic.
                    listOf("ar" to R.string.lang_ar, "en" to R.string.lang_en, "" to R.string.lang_auto).forEach { (tag, label) ->
                        TextButton({
                            // The order matters. The locale is applied first, then the server is
                            // told, and only then is the Activity recreated to redraw with the new
                            // strings.
                            chooseLanguage = false
                            LocaleManager.apply(context, tag)
                            // For the server call, an empty tag is replaced by the current default
                            // locale's language code.
                            val sent = tag.ifEmpty { Locale.getDefault().language }
                            // The call runs on the process lifecycle scope, not the composition
                            // scope, so it survives the recreate that follows. runCatching
                            // discards any failure, so the language still changes locally.
                            ProcessLifecycleOwner.get().lifecycleScope.launch { runCatching { container.api.setLocale(SetLocaleRequest(sent)) } }
                            // If no Activity is found in the context chain, nothing is recreated.
                            context.findActivity()?.recreate()
                        }) { Text(stringResource(label)) }
                    }
                }
            },
            confirmButton = {},
        )
    }
    /**
     * onSignOut runs only from the confirm button. Dismissing or cancelling just closes the
     * dialog.
     */
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = { Text(stringResource(R.string.profile_signout_confirm_title)) },
            text = { Text(stringResource(R.string.profile_signout_confirm_body)) },
            confirmButton = { TextButton({ confirmSignOut = false; onSignOut() }) { Text(stringResource(R.string.profile_signout)) } },
            dismissButton = { TextButton({ confirmSignOut = false }) { Text(stringResource(R.string.profile_cancel)) } },
        )
    }
}

/**
 * Matching ignores case because the role is upper-cased first, and Kotlin's uppercase() does not
 * depend on the device locale. A null role also maps to null.
 */
private fun roleLabel(role: String?): Int? = when (role?.uppercase()) {
    "ADMIN" -> R.string.profile_role_admin
    "OWNER" -> R.string.profile_role_owner
    "SUPERVISOR" -> R.string.profile_role_supervisor
    "ACCOUNTANT" -> R.string.profile_role_accountant
    "CASHIER" -> R.string.profile_role_cashier
    "BARISTA" -> R.string.profile_role_barista
    else -> null
}

/**
 * Compose may supply a wrapped context, so the chain of base contexts is unwrapped until an
 * Activity is found. It returns null when the chain ends in a context that is neither an Activity
 * nor a wrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
