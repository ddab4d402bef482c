/*
 * Renders the attendance card from an AttendanceUiState and passes every tap back through the
 * caller's callbacks, keeping no state of its own. AttendanceCard checks location permission on
 * first composition. It reads check-in and check-out progress from state.today, draws the status
 * lines, and then picks one action: a done message, a check-out button or a check-in button.
 * BigActionButton shows a spinner and disables itself while state.submitting is true. The geofence
 * notice and the error notice both dismiss through onDismissError, and formatTime turns ISO
 * timestamps into local clock times for display.
 */
package sa.braritra.portal.feature.attendance

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import sa.braritra.portal.R
import sa.braritra.portal.data.model.AttendanceState
import sa.braritra.portal.data.model.ShiftWindow

/**
 * Attendance card with a status summary (branch, shift, today's check-in and
 * check-out) and a single check-in or check-out button depending on today's
 * progress.
 *
 * Requests the FINE_LOCATION permission when first composed if it has not
 * been granted yet.
 */
@Composable
fun AttendanceCard(
    state: AttendanceUiState,
    onCheckIn: () -> Unit,
    onCheckOut: () -> Unit,
    onPermissionGranted: () -> Unit,
    onDismissError: () -> Unit,
) {
    val context = LocalContext.current
    // The result callback only handles a grant. A denial calls nothing here, so any permission
    // error the user sees has to arrive through state.lastError.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) onPermissionGranted()
    }

    // Ask for permission once when the card first composes if not granted.
    LaunchedEffect(Unit) {
        // When permission is already granted, this branch launches nothing and onPermissionGranted
        // is not called from this card, so the caller must handle the already-granted case itself.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // A null today means no record yet: both flags below become false and the check-in button is
    // shown.
    val today = state.today
    val hasCheckedIn = today?.checkInAt != null
    val hasCheckedOut = today?.checkOutAt != null

    // Modifier order matters here. The first padding sits outside the clip and acts as an outer
    // margin, the background fills only the clipped shape, and the second padding insets the
    // content. widthIn after fillMaxWidth caps the card at 480dp on wide screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 480.dp)
            .padding(16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.attendance_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )

        // The branch line appears only when a branch is present; it is simply omitted when
        // state.branch is null.
        if (state.branch != null) {
            Text(
                text = stringResource(R.string.attendance_branch_line, state.branch.nameAr),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The shift line shows when either end of the shift is known, and a missing end is drawn
        // as a dash. For example, a start of "08:00" with a null end renders "08:00" and "—".
        if (state.shift?.startTime != null || state.shift?.endTime != null) {
            Text(
                text = stringResource(
                    R.string.attendance_shift_line,
                    state.shift?.startTime ?: "—",
                    state.shift?.endTime ?: "—",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (today?.checkInAt != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The clock mark is used when status is exactly "LATE" or when latenessMinutes is
                // above zero, with null counting as 0. So a "LATE" status with null minutes gets
                // the clock mark but no late-by line below.
                val lateRed = today.status == "LATE" || (today.latenessMinutes ?: 0) > 0
                Text(
                    text = if (lateRed) "⏰" else "✓",
                    color = if (lateRed) Color(0xFFD97706) else Color(0xFF15803D),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.attendance_checked_in_at, formatTime(today.checkInAt)),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The late-by line needs a positive minute count; zero or null hides it even when
            // status says late.
            if ((today.latenessMinutes ?: 0) > 0) {
                Text(
                    text = stringResource(R.string.attendance_late_by, today.latenessMinutes ?: 0),
                    color = Color(0xFFB45309),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The check-out row does not depend on check-in, so a record with only checkOutAt shows
        // this row without the check-in row above.
        if (today?.checkOutAt != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "⤴",
                    color = Color(0xFFB45309),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.attendance_checked_out_at, formatTime(today.checkOutAt)),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Early-leave minutes follow the same rule as lateness: the line shows only for values
            // above zero, and null counts as 0.
            if ((today.earlyLeaveMinutes ?: 0) > 0) {
                Text(
                    text = stringResource(R.string.attendance_left_early_by, today.earlyLeaveMinutes ?: 0),
                    color = Color(0xFFB45309),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The warning shows only when the flag is exactly true; false and null both hide it.
        if (today?.mockLocationDetected == true) {
            Text(
                text = stringResource(R.string.attendance_mock_warning),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(4.dp))

        // Only one action is shown: done message, check-out or check-in.
        when {
            // Check-out is tested first, so a record with both times shows the done message.
            // Testing hasCheckedIn first would offer check-out again after it was already done.
            hasCheckedOut -> Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = stringResource(R.string.attendance_done_for_today),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
            }

            // This branch is reached when there is a check-in time but no check-out time.
            hasCheckedIn -> BigActionButton(
                label = stringResource(R.string.attendance_check_out),
                submitting = state.submitting,
                submittingLabel = stringResource(R.string.attendance_locating),
                onClick = onCheckOut,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFD97706),
                    contentColor = Color.White,
                ),
            )

            else -> BigActionButton(
                label = stringResource(R.string.attendance_check_in),
                submitting = state.submitting,
                submittingLabel = stringResource(R.string.attendance_locating),
                onClick = onCheckIn,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF15803D),
                    contentColor = Color.White,
                ),
            )
        }

        // Informational notice after a checkout outside the geofence.
        if (state.outsideGeofenceNotice) {
            // This notice is independent of lastError, so both notices can show at once, and both
            // dismiss through the same onDismissError callback.
            OutsideGeofenceSuccessNotice(
                distanceM = state.outsideGeofenceDistanceM,
                onDismiss = onDismissError,
            )
        }

        // Inline error message with a dismiss button.
        if (state.lastError != null) {
            ErrorNotice(state = state, onDismiss = onDismissError)
        }
    }
}

@Composable
private fun OutsideGeofenceSuccessNotice(distanceM: Int?, onDismiss: () -> Unit) {
    // Without a known distance, the message falls back to a version that has no number.
    val msg = if (distanceM != null) {
        stringResource(R.string.attendance_checkout_outside_geofence_distance, distanceM)
    } else {
        stringResource(R.string.attendance_checkout_outside_geofence)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFFEF9C3))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = msg,
            color = Color(0xFF713F12),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.attendance_dismiss)) }
    }
}

@Composable
private fun BigActionButton(
    label: String,
    submitting: Boolean,
    submittingLabel: String,
    onClick: () -> Unit,
    colors: ButtonColors,
) {
    // Disabling the button while submitting blocks repeat taps. Both action buttons read the same
    // state.submitting, so whichever one is shown switches to the locating label.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = !submitting,
        colors = colors,
    ) {
        if (submitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.size(12.dp))
            Text(submittingLabel, style = MaterialTheme.typography.titleMedium)
        } else {
            Text(label, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun ErrorNotice(state: AttendanceUiState, onDismiss: () -> Unit) {
    // The server error codes are matched as exact strings, and any other code, including an
    // unknown one, gets the generic text. For outside_geofence, a missing branch name becomes an
    // empty string and a missing distance or radius becomes 0.
    val msg = when (state.lastError) {
        "permission_denied" -> stringResource(R.string.attendance_error_permission)
        "no_employee_profile" -> stringResource(R.string.attendance_error_no_employee)
        "no_branch_assigned" -> stringResource(R.string.attendance_error_no_branch)
        "outside_geofence" -> stringResource(
            R.string.attendance_error_outside,
            state.lastBranchName ?: "",
            state.lastDistanceM ?: 0,
            state.lastRadiusM ?: 0,
        )
        "location_unavailable" -> stringResource(R.string.attendance_error_unavailable)
        "already_checked_out" -> stringResource(R.string.attendance_error_already_out)
        "not_checked_in" -> stringResource(R.string.attendance_error_not_in)
        else -> stringResource(R.string.attendance_error_generic)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = msg,
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A filled Button is given text-button colors and pushed to the end edge, unlike the
        // left-aligned TextButton in the geofence notice.
        Button(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
            colors = ButtonDefaults.textButtonColors(),
        ) { Text(stringResource(R.string.attendance_error_dismiss)) }
    }
}

/**
 * Trims an ISO timestamp to "HH:mm" in Saudi local time. Falls back to the
 * raw substring for malformed input so we never crash on render.
 */
private fun formatTime(iso: String): String = try {
    // The zone is fixed to Asia/Riyadh whatever the device zone is; only the digit formatting
    // follows the device locale.
    val zone = ZoneId.of("Asia/Riyadh")
    // Instant.parse needs a zone offset or a trailing Z in the text, so a timestamp without one
    // throws and goes to the fallback.
    val instant = Instant.parse(iso)
    DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
        .format(instant.atZone(zone))
} catch (e: Exception) {
    // The fallback takes up to five characters after the first 'T' and does no zone conversion.
    // For example, text ending in "T08:15:30" gives "08:15", input with no 'T' is returned whole,
    // and fewer than five characters after 'T' gives a shorter result.
    val t = iso.indexOf('T'); if (t < 0) iso else iso.substring(t + 1, minOf(t + 6, iso.length))
}
