/*
 * Shows the wait for approval: a card whose title and body switch to the locked-device wording
 * when lockedTo is set, with the device name filled into the body. Below the card come an
 * indeterminate progress bar, a status line and a full-width sign-out button. Nothing here polls,
 * and sign-out is the only action.
 */
package sa.braritra.portal.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.SecondaryAction

/**
 * The device waits for a manager's approval while AuthViewModel polls; [lockedTo] names the
 * device the account is already tied to.
 */
@Composable
fun PendingApprovalScreen(lockedTo: String?, onSignOut: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Jar.ground).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        JarCard {
            Text(
                stringResource(if (lockedTo != null) R.string.pending_locked_title else R.string.pending_title),
                color = Jar.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // pending_locked_body takes lockedTo as its format argument.
            Text(
                if (lockedTo != null) stringResource(R.string.pending_locked_body, lockedTo) else stringResource(R.string.pending_body),
                color = Jar.muted, modifier = Modifier.padding(top = 8.dp),
            )
        }
        // No progress value is passed, so the bar keeps animating for as long as the wait lasts.
        LinearProgressIndicator(color = Jar.olive)
        Text(stringResource(R.string.pending_status_check), color = Jar.muted, fontSize = 13.sp)
        SecondaryAction(stringResource(R.string.pending_signout), fillWidth = true, onClick = onSignOut)
    }
}
