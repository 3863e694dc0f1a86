package se.norroro.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Collects either a password or a key choice plus optional passphrase for one host and hands them
 * to onSave. Nothing typed is kept after Connect.
 */
@Composable
private fun LoginDialog(
    host: Host,
    controller: SshSessionController,
    importing: Boolean,
    onImportKey: (Uri) -> Unit,
    onSave: (String, Boolean, String) -> Unit,
    onCancel: () -> Unit
) {
    var passphrase by remember { mutableStateOf("") }
    var keyText by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Keyed on host.id, so opening the dialog for another host re-reads whether it has a stored
    // identity. The same host keeps the cached value, which is why deleting a key must also clear
    // it by hand.
    var hasKey by remember(host.id) { mutableStateOf(NodeStore(context).hasIdentity(host.id)) }
    // Defaults to key mode when the host's auth mode is "identity" or a key is already stored for
    // it, even if the host was saved with password auth.
    var useKey by remember(host.id) { mutableStateOf(host.authMode == "identity" || hasKey) }
    // A cancelled picker gives a null uri, which is ignored so the dialog stays as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onImportKey(uri)
    }

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Logga in ${host.name}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "${host.user}@${host.address}:${host.port}",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = useKey, onCheckedChange = { useKey = it })
                    Text("SSH-nyckel", modifier = Modifier.padding(start = 12.dp))
                }
                if (useKey) {
                    Text(
                        if (hasKey) "Privat nyckel sparad krypterat på mobilen."
                        else "Importera en privat nyckel i OpenSSH- eller PEM-format.",
                        fontSize = 13.sp
                    )
                    // The wildcard MIME type lets any file be picked. Key files often have no
                    // extension or a type the picker does not know.
                    OutlinedButton(
                        onClick = { picker.launch(arrayOf("*/*")) },
                        enabled = !importing
                    ) {
                        Text(
                            if (importing) "Importerar…"
                            else if (hasKey) "Byt SSH-nyckel"
                            else "Importera SSH-nyckel"
                        )
                    }
                    if (hasKey) {
                        TextButton(
                            onClick = {
                                // Errors from the key store are reported through the controller
                                try {
                                    controller.store.deleteKey(host.id)
                                    // Drops the cached flag only after deleteKey returns, so a
                                    // failed delete keeps the UI showing the key as present.
                                    hasKey = false
                                    // A passphrase belongs to the key just removed, so it is
                                    // cleared with it.
                                    passphrase = ""
                                } catch (e: Exception) {
                                    controller.setError(e.message)
                                }
                            }
                        ) { Text("Ta bort nyckel") }
                    }
                    OutlinedTextField(
                        value = passphrase,
                        onValueChange = { passphrase = it },
                        label = { Text("Nyckellösenfras (valfri)") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                } else {
                    // In password mode keyText holds the password, and onSave receives it as the
                    // first argument.
                    OutlinedTextField(
                        value = keyText,
                        onValueChange = { keyText = it },
                        label = { Text("Lösenord") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                }
                Text(
                    "Lösenord och lösenfraser sparas aldrig. Serverns nyckel kontrolleras vid anslutning.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = !importing && (!useKey || hasKey),
                onClick = {
                    onSave(keyText, useKey, passphrase)
                    keyText = ""
                    passphrase = ""
                }
            ) { Text("Anslut") }
        },
        dismissButton = {
            TextButton(enabled = !importing, onClick = onCancel) { Text("Avbryt") }
        }
    )
}
