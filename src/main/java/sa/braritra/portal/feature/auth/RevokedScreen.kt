/*
 * A single end state with no state of its own: a warning card with the title and body, and one
 * full-width button whose only effect is the caller's onSignOut callback.
 */
package sa.braritra.portal.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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

/** This device was revoked: nothing is left but signing out. */
@Composable
fun RevokedScreen(onSignOut: () -> Unit) {
    // The background is applied before the padding, so the ground colour reaches the screen edges
    // while the content is inset by 24dp.
    Column(
        Modifier.fillMaxSize().background(Jar.ground).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        JarCard(background = Jar.warnBg) {
            Text(stringResource(R.string.revoked_title), color = Jar.dangerText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.revoked_body), color = Jar.ink, modifier = Modifier.padding(top = 8.dp))
        }
        // The label reuses the pending_signout string, so this button and the pending screen's
        // sign-out read the same.
        SecondaryAction(stringResource(R.string.pending_signout), fillWidth = true, onClick = onSignOut)
    }
}
