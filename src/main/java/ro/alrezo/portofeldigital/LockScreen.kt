/*
 * Shows PIN setup or PIN unlock depending on hasPin. Setup asks for the PIN twice and calls
 * onSetPin only when validPin accepts it and both entries match. Unlock asks onVerify and empties
 * the field on a wrong PIN. The biometric button appears only when a PIN exists and biometrics are
 * available, and it just calls onBiometric. Any edit to a field clears the current message.
 */
package ro.alrezo.portofeldigital

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LockScreen(hasPin: Boolean, biometricAvailable: Boolean, onSetPin: (String) -> Unit, onVerify: (String) -> Boolean, onBiometric: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Null means no message is shown.
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text("🔐", fontSize = 48.sp)
        Text("Portofel Digital", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(if (hasPin) "Introdu PIN-ul pentru deblocare" else "Alege un PIN de cel puțin 4 cifre", color = MaterialTheme.colorScheme.onSurfaceVariant)
        SecretField(if (hasPin) "PIN" else "PIN nou", pin) { pin = it; message = null }
        // The confirm field exists only during setup, so confirm stays empty in unlock mode.
        if (!hasPin) SecretField("Confirmă PIN-ul", confirm) { confirm = it; message = null }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Only failure is handled here. On success nothing changes on this screen, and leaving it
        // is up to the caller.
        if (hasPin) Button({ if (!onVerify(pin)) { message = "PIN greșit"; pin = "" } }, Modifier.fillMaxWidth()) { Text("Deblochează") }
        else Button({ message = when { !validPin(pin) -> "PIN-ul trebuie să aibă cel puțin 4 cifre."; pin != confirm -> "PIN-urile nu coincid."; else -> { onSetPin(pin); null } } }, Modifier.fillMaxWidth()) { Text("Setează PIN") }
        if (hasPin && biometricAvailable) OutlinedButton(onBiometric, Modifier.fillMaxWidth()) { Icon(Icons.Default.Fingerprint, null); Spacer(Modifier.width(8.dp)); Text("Deblochează cu biometrie") }
    }
}

/**
 * Needs at least four characters, every one a digit: "1234" passes, while "123" and "12a4" fail.
 * isDigit also accepts non-ASCII Unicode digits.
 */
internal fun validPin(pin: String) = pin.length >= 4 && pin.all { it.isDigit() }

// Masked single-line field; numeric keyboard unless another type is given.
@Composable
internal fun SecretField(label: String, value: String, type: KeyboardType = KeyboardType.NumberPassword, onValue: (String) -> Unit) =
    OutlinedTextField(value, onValue, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = type))
