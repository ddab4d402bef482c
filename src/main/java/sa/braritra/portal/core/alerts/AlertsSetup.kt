/*
 * Shows a collapsible warning card listing the permissions and system settings the shift alerts
 * still lack, with a button per entry that asks for the permission or opens the matching settings
 * screen. missingItems builds the list from live checks, and AlertsSetupCard caches it until the
 * counter tick changes, which happens on every lifecycle resume and after each permission dialog
 * or dismiss action. When a recomputed list is shorter than the previous one, ShiftAlerts.refresh
 * runs so alerts are rescheduled with the newly available capabilities. Settings screens open
 * through safeStart, which falls back to the app details page if the target cannot be started.
 */
package sa.braritra.portal.core.alerts

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.BatterySaver
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.Tone

/**
 * True only if the runtime permission is granted right now; used both when building the list and
 * when choosing which flow a notification button starts.
 */
private fun granted(ctx: Context, perm: String) =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

/**
 * Preferences key for the XIAOMI entry; once it is stored as true, missingItems no longer lists
 * that entry.
 */
private const val K_XIAOMI_DONE = "xiaomi_hint_done"

/**
 * Compares the lowercased manufacturer with three brand names; a null manufacturer becomes an
 * empty string and gives false.
 */
private fun isXiaomi(): Boolean {
    val m = Build.MANUFACTURER?.lowercase() ?: ""
    return m == "xiaomi" || m == "redmi" || m == "poco"
}

/**
 * The list order follows the order of the checks below, and the card shows entries in that order.
 * LOCATION and BACKGROUND_LOCATION never appear together: on API 29+, a user with no fine location
 * sees only LOCATION, and after granting it sees BACKGROUND_LOCATION on the next recompute if
 * background access is still missing.
 */
private fun missingItems(ctx: Context): List<SetupItem> {
    val items = mutableListOf<SetupItem>()
    // Missing if the API 33+ runtime permission is denied, or if notifications are turned off for
    // the app; the second check also covers older APIs, which have no runtime permission.
    val needNotif = (Build.VERSION.SDK_INT >= 33 &&
            !granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) ||
            !NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    if (needNotif) items.add(SetupItem.NOTIFICATIONS)
    // Listed whenever ShiftAlerts.canExact returns false, whatever the API level.
    if (!ShiftAlerts.canExact(ctx)) items.add(SetupItem.EXACT_ALARM)
    if (Build.VERSION.SDK_INT >= 34) {
        // The full-screen intent check exists only on API 34+; if the service lookup returns null,
        // the entry is skipped rather than listed.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm != null && !nm.canUseFullScreenIntent()) items.add(SetupItem.FULL_SCREEN)
    }
    val fine = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    if (!fine) items.add(SetupItem.LOCATION)
    else if (Build.VERSION.SDK_INT >= 29 &&
        !granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    ) items.add(SetupItem.BACKGROUND_LOCATION)
    if (isXiaomi() && !ShiftAlerts.prefs(ctx).getBoolean(K_XIAOMI_DONE, false)) {
        items.add(SetupItem.XIAOMI)
    }
    return items
}

/**
 * The app's own system details page, used directly by some buttons and as the fallback target in
 * safeStart.
 */
private fun appDetails(ctx: Context): Intent =
    Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", ctx.packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/** startActivity وإطلاقة احتياطية — عشان ما ينهار الكومبوننت لو الإعداد ناقص. */
private fun safeStart(ctx: Context, intent: Intent) {
    // NEW_TASK lets the start work from a context that is not an activity. Any throwable, such as
    // a device without the requested screen, triggers the fallback; if the fallback also throws,
    // the click silently does nothing.
    try {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        try { ctx.startActivity(appDetails(ctx)) } catch (_: Throwable) { /* تجاهل */ }
    }
}

/**
 * Carries no NEW_TASK flag of its own; safeStart adds it.
 */
private fun notificationSettings(ctx: Context): Intent =
    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)

@Composable
fun AlertsSetupCard(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current

    // يُعاد الحساب عند الرجوع للتطبيق (RESUME) — يُخفي البطاقة لو الإعداد كمل
    var tick by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is re-registered if the owner changes and removed on
    // dispose rather than outliving the composition.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) tick++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // missingItems runs only when tick changes, so every path that can change a permission must
    // bump tick or the card shows a stale list.
    val items = remember(tick) { missingItems(ctx) }

    // -1 means no earlier count, so the first run only records the size and opening the screen
    // does not trigger a refresh. Example: 3 missing, the user grants notifications and returns,
    // so 2 < 3 and refresh runs. If one entry is granted while another appears, the size stays
    // equal and this effect does not rerun.
    var lastSize by remember { mutableIntStateOf(-1) }
    LaunchedEffect(items.size) {
        // أُكملت صلاحية (انخفض عدد الناقصِ) → أعِد جدولة التنبيهات بالمكوّنات الفعلية
        if (lastSize != -1 && items.size < lastSize) ShiftAlerts.refresh(ctx.applicationContext)
        lastSize = items.size
    }

    // On a denial, including one the system reports without showing a dialog, the user is sent to
    // notification settings; tick is bumped either way.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (!ok) safeStart(ctx, notificationSettings(ctx))
        tick++
    }
    // Fine and coarse are requested together, and settings open only if both are refused. Granting
    // only coarse still leaves LOCATION listed, because missingItems checks fine.
    val locLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { res ->
        // رُفض الكل → وجّه للإعدادات
        if (res.values.none { it }) safeStart(ctx, appDetails(ctx))
        tick++
    }
    // Same pattern for background location: a denial opens the app details page, then tick is
    // bumped.
    val bgLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok -> if (!ok) safeStart(ctx, appDetails(ctx)); tick++ }

    // The resume observer and launchers are set up above this return, so a later revocation still
    // makes the card reappear on resume.
    if (items.isEmpty()) {
        // تظهر البطاقة فقط عند نقص صلاحية فعلاً.
        return
    }

    // Starts collapsed, so only the header with its count shows until tapped.
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Jar.warnBg),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.NotificationsActive, null,
                    Modifier.size(20.dp), tint = Jar.warnText,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.alert_setup_title),
                    Modifier.weight(1f),
                    color = Jar.warnText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Shows the number of missing entries.
                Pill(items.size.toString(), Tone.Warn)
                Icon(
                    if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    null, tint = Jar.warnText,
                )
            }
            if (expanded) {
                Text(
                    stringResource(R.string.alert_setup_subtitle),
                    Modifier.padding(top = 4.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A divider goes between rows, never before the first.
                items.forEachIndexed { idx, item ->
                    if (idx > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    when (item) {
                        // The dialog is used only when the runtime permission itself is missing;
                        // if it is granted but notifications are off, or below API 33, the button
                        // goes straight to notification settings.
                        SetupItem.NOTIFICATIONS -> SetupRow(
                            Icons.Outlined.NotificationsActive,
                            R.string.alert_setup_notif_title,
                            R.string.alert_setup_notif_desc,
                            R.string.alert_setup_allow,
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 33 &&
                                    !granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
                                ) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                else safeStart(ctx, notificationSettings(ctx))
                            },
                        )
                        // This settings screen exists only from API 31, so below that the button
                        // does nothing.
                        SetupItem.EXACT_ALARM -> SetupRow(
                            Icons.Outlined.Alarm,
                            R.string.alert_setup_exact_title,
                            R.string.alert_setup_exact_desc,
                            R.string.alert_setup_allow,
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 31) safeStart(
                                    ctx,
                                    Intent(
                                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                        Uri.parse("package:${ctx.packageName}"),
                                    ),
                                )
                            },
                        )
                        // Guarded at API 34, the same level at which missingItems checks for this
                        // entry.
                        SetupItem.FULL_SCREEN -> SetupRow(
                            Icons.Outlined.Fullscreen,
                            R.string.alert_setup_fsi_title,
                            R.string.alert_setup_fsi_desc,
                            R.string.alert_setup_allow,
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 34) safeStart(
                                    ctx,
                                    Intent(
                                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                        Uri.parse("package:${ctx.packageName}"),
                                    ),
                                )
                            },
                        )
                        SetupItem.LOCATION -> SetupRow(
                            Icons.Outlined.LocationOn,
                            R.string.alert_setup_loc_title,
                            R.string.alert_setup_loc_desc,
                            R.string.alert_setup_allow,
                            onClick = {
                                locLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                )
                            },
                        )
                        // Shows the open-settings label but starts the permission request
                        // directly; on denial, bgLauncher falls back to app details.
                        SetupItem.BACKGROUND_LOCATION -> SetupRow(
                            Icons.Outlined.MyLocation,
                            R.string.alert_setup_bgloc_title,
                            R.string.alert_setup_bgloc_desc,
                            R.string.alert_setup_open_settings,
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 29)
                                    bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            },
                        )
                        // The main button opens app details. The secondary button stores the done
                        // flag and bumps tick, so the entry disappears at once instead of waiting
                        // for a resume.
                        SetupItem.XIAOMI -> SetupRow(
                            Icons.Outlined.BatterySaver,
                            R.string.alert_setup_xiaomi_title,
                            R.string.alert_setup_xiaomi_desc,
                            R.string.alert_setup_open_app_info,
                            secondaryLabel = R.string.alert_setup_done,
                            onSecondary = {
                                ShiftAlerts.prefs(ctx).edit().putBoolean(K_XIAOMI_DONE, true).apply()
                                tick++
                            },
                            onClick = { safeStart(ctx, appDetails(ctx)) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * title, desc, action and secondaryLabel are string resource ids resolved through stringResource.
 */
@Composable
private fun SetupRow(
    icon: ImageVector,
    title: Int,
    desc: Int,
    action: Int,
    secondaryLabel: Int? = null,
    onSecondary: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.padding(top = 2.dp).size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(
                stringResource(desc),
                Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                FilledTonalButton(
                    onClick = onClick,
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = Jar.olive,
                        contentColor = Color.White,
                    ),
                ) { Text(stringResource(action)) }
                // The secondary button is drawn only when both its label and its handler are
                // given; only the XIAOMI row passes them.
                if (secondaryLabel != null && onSecondary != null) {
                    TextButton(onClick = onSecondary) {
                        Text(stringResource(secondaryLabel))
                    }
                }
            }
        }
    }
}
