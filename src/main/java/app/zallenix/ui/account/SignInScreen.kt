/*
 * Runs a two-step passwordless sign-in in Compose. The user enters an email and asks for a code
 * through onSendCode, then types a six-digit code that onVerify checks. The codeSent flag picks
 * which step is drawn. Email, code and that flag survive configuration changes through
 * rememberSaveable, while busy and error use plain remember. Both callbacks answer through an
 * onResult lambda whose null argument means success. The screen clears busy and shows any message.
 * The private Field helper draws the labelled input for both steps, and the EMAIL regex gates the
 * first send button.
 */
package app.zallenix.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.zallenix.components.Headline
import app.zallenix.components.PrimaryButton
import app.zallenix.components.SpeechBubble
import app.zallenix.core.CoachMood
import app.zallenix.mascot.BaoCharacter
import app.zallenix.theme.BaoTheme

/**
 * Passwordless sign-in with an emailed six-digit code. One callback sends the code, one
 * verifies it; this screen owns the step between.
 */
@Composable
fun SignInScreen(
    intro: String,
    onSendCode: (email: String, onResult: (error: String?) -> Unit) -> Unit,
    onVerify: (email: String, code: String, onResult: (error: String?) -> Unit) -> Unit,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Stored exactly as typed; it is trimmed only for the format check and the text in the speech
    // bubble.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    // busy and error are not saved across recreation. busy disables the send, resend and sign-in
    // buttons while a callback is still pending.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val emailOk = email.trim().matches(EMAIL)

    // System back in the code step returns to the email step and clears the typed code,
    // like "Different email".
    BackHandler(enabled = codeSent) {
        codeSent = false
        code = ""
    }

    // Shared by "Send me a code" and "Send it again". busy and error are reset before calling out,
    // because the answer may arrive later. codeSent turns true only when err is null, so a failed
    // first send stays on the email step. A failed resend stays on the code step with the message
    // shown.
    fun sendCode(address: String) {
        busy = true
        error = null
        onSendCode(address) { err ->
            busy = false
            error = err
            if (err == null) codeSent = true
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BaoTheme.colors.paper)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The "Not now" exit appears only when the caller supplies onBack. The negative offset
        // shifts the button 12dp to the left.
        if (onBack != null) {
            TextButton(onClick = onBack, modifier = Modifier.offset(x = (-12).dp)) {
                Text("Not now")
            }
        }
        Text(
            "YOUR ACCOUNT",
            style = MaterialTheme.typography.labelSmall,
            color = BaoTheme.colors.muted,
        )
        Headline(if (codeSent) "Check your *email*." else "Keep your plan *safe*.")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BaoCharacter(
                mood = if (codeSent) CoachMood.HAPPY else CoachMood.NEUTRAL,
                size = 64.dp,
                animate = true,
            )
            SpeechBubble(
                text = if (codeSent) "I've sent a six-digit code to ${email.trim()}. It lasts an hour." else intro,
                modifier = Modifier.weight(1f),
            )
        }

        // codeSent alone decides between the email step and the code step.
        if (!codeSent) {
            Field(
                label = "Email",
                value = email,
                onValueChange = { email = it; error = null },
                keyboardType = KeyboardType.Email,
            )
            PrimaryButton(
                text = if (busy) "Sending…" else "Send me a code",
                onClick = { sendCode(email) },
                enabled = emailOk && !busy,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Field(
                label = "Code",
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6); error = null },
                keyboardType = KeyboardType.NumberPassword,
            )
            // Sign-in is enabled only with exactly six digits and no request pending. The onVerify
            // result only clears busy and sets error here, so a success changes nothing else on
            // this screen.
            PrimaryButton(
                text = if (busy) "Checking…" else "Sign in",
                onClick = {
                    busy = true
                    error = null
                    onVerify(email, code) { err -> busy = false; error = err }
                },
                enabled = code.length == 6 && !busy,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Same reset as the system back handler. The email is kept so it can be edited
                // rather than retyped.
                TextButton(onClick = { codeSent = false; code = "" }) {
                    Text("Different email")
                }
                TextButton(onClick = { sendCode(email) }, enabled = !busy) {
                    Text("Send it again")
                }
            }
        }

        // The last callback error shows under whichever step is active until the next edit or
        // request clears it.
        error?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = BaoTheme.colors.error)
        }
        Text(
            "Bao keeps your plan, runs and any health data you share in your account. You can delete it all from Settings.",
            style = MaterialTheme.typography.bodySmall,
            color = BaoTheme.colors.muted,
        )
    }
}

/**
 * Draws a label above a single-line outlined input. The caller owns the text through value and
 * onValueChange, and keyboardType picks the soft keyboard layout.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = BaoTheme.colors.surface,
                unfocusedContainerColor = BaoTheme.colors.surface,
                focusedBorderColor = BaoTheme.colors.accentStrong,
                unfocusedBorderColor = BaoTheme.colors.border,
            ),
        )
    }
}

// Loose check to catch typos before a code is sent.
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
