/*
 * A stateless sign-in form. Email and password live in saveable state here, so they survive
 * recreation, while the loading flag and the error code come from the caller. Submitting hands
 * both fields to onLogin, and any edit made while an error shows asks the caller to clear it.
 * loginErrorText turns error codes, including the http_401 and http_429 statuses, into string
 * resources, with a generic message for any other code.
 */
package sa.braritra.portal.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.PrimaryAction

/** The sign-in form; [errorCode] is an AuthState.Error code, shown as its message. */
@Composable
fun LoginScreen(
    loading: Boolean,
    errorCode: String?,
    onLogin: (String, String) -> Unit,
    onClearError: () -> Unit,
) {
    // rememberSaveable keeps both fields across configuration changes and process recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(Jar.ground).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.login_title), color = Jar.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        JarCard {
            // Each keystroke made while an error shows calls onClearError, so the message goes
            // away as soon as the user edits either field.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; if (errorCode != null) onClearError() },
                label = { Text(stringResource(R.string.login_email)) },
                singleLine = true,
                enabled = !loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            // The password is shown as dots; the keyboard type only shapes the soft keyboard and
            // doesn't validate anything.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; if (errorCode != null) onClearError() },
                label = { Text(stringResource(R.string.login_password)) },
                singleLine = true,
                enabled = !loading,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            // The error message sits inside the card, below the fields.
            if (errorCode != null) {
                Text(stringResource(loginErrorText(errorCode)), color = Jar.danger, modifier = Modifier.padding(top = 12.dp))
            }
        }
        // Enabled only when not loading and both fields are filled. The email must be non-blank,
        // but a password made only of spaces still counts. While loading, the label switches to
        // the signing-in text.
        PrimaryAction(
            text = stringResource(if (loading) R.string.login_signing_in else R.string.login_submit),
            enabled = !loading && email.isNotBlank() && password.isNotEmpty(),
            fillWidth = true,
        ) { onLogin(email, password) }
    }
}

/** The message for an error code from sign-in or from a session that ended. */
internal fun loginErrorText(code: String): Int = when (code) {
    "network" -> R.string.login_error_network
    "session_expired" -> R.string.login_error_session_expired
    "employee_archived" -> R.string.login_error_archived
    "rate_limited", "http_429" -> R.string.login_error_rate_limited
    "invalid_credentials", "http_401" -> R.string.login_error_credentials
    else -> R.string.login_error_generic
}
