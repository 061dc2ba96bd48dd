/*
 * Settings page for biometric unlock, PIN change, and encrypted backup export and import. It holds
 * only field text and messages, and every action goes to a callback. Import takes two steps:
 * onPickImport chooses a file, and once pendingImport is non-null the password field and import
 * button appear.
 */
package ro.alrezo.portofeldigital

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(biometricEnabled: Boolean, onBiometricChange: (Boolean) -> Unit, onBack: () -> Unit, onExport: (String) -> Unit, onPickImport: () -> Unit, pendingImport: String?, onImport: (String) -> Boolean, onChangePin: (String) -> Unit) {
    // Seeded from biometricEnabled only once. Plain remember with no key ignores later changes to
    // that parameter.
    var biometric by remember { mutableStateOf(biometricEnabled) }
    var pin by remember { mutableStateOf("") }
    var pinMessage by remember { mutableStateOf<String?>(null) }
    var exportPassword by remember { mutableStateOf("") }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    var importPassword by remember { mutableStateOf("") }
    var importMessage by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { TextButton(onBack) { Text("Înapoi") }; Text("Setări", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        SwitchRow("Deblocare biometrică", biometric) { biometric = it; onBiometricChange(it) }
        HorizontalDivider()
        SecretField("PIN nou", pin) { pin = it; pinMessage = null }
        // A PIN that passes validPin goes to onChangePin and the field is cleared. The success
        // message is set without any result coming back from onChangePin.
        Button({ pinMessage = if (validPin(pin)) { onChangePin(pin); pin = ""; "PIN-ul a fost schimbat." } else "PIN-ul trebuie să aibă cel puțin 4 cifre." }) { Text("Schimbă PIN-ul") }
        pinMessage?.let { Text(it) }
        HorizontalDivider()
        SecretField("Parolă backup", exportPassword, KeyboardType.Password) { exportPassword = it; exportMessage = null }
        // The password must be at least 6 characters. A successful export sets no message here.
        Button({ if (exportPassword.length >= 6) onExport(exportPassword) else exportMessage = "Parola trebuie să aibă cel puțin 6 caractere." }) { Text("Exportă backup criptat") }
        exportMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        HorizontalDivider()
        OutlinedButton(onPickImport) { Text("Alege fișier backup") }
        if (pendingImport != null) {
            Text("Fișier backup selectat")
            SecretField("Parola fișierului", importPassword, KeyboardType.Password) { importPassword = it }
            // onImport's boolean result picks the message, and the password field is left as
            // typed.
            Button({ importMessage = if (onImport(importPassword)) "Backup importat." else "Parolă greșită sau fișier invalid." }) { Text("Importă backup") }
        }
        // Drawn outside the if block, so the message stays visible even after pendingImport
        // becomes null.
        importMessage?.let { Text(it) }
    }
}
