package se.norroro.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun LoginDialog(controller: SshSessionController, host: Host,
    onDismiss: () -> Unit, onConnect: (keyPath: String, useKey: Boolean, passphrase: String) -> Unit) {
    // keyStored picks which branch the body shows. An import sets it true, which swaps the path
    // and passphrase fields for the confirmation.
    var keyStored by remember { mutableStateOf(controller.store.hasKey(host.id)) }
    // Starts from the same hasKey check as keyStored, and is also set true after an import. The
    // confirm button reads it as needsKey when deciding whether a passphrase or stored key is
    // required.
    var keyStoredInit by remember { mutableStateOf(controller.store.hasKey(host.id)) }
    var keyPassword by remember { mutableStateOf("") }
    var keyPath by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    // The import needs this context to read the picked uri.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ta in en privat SSH-nyckel via SAF (OpenDocument).
    val openKey = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The import runs in a coroutine, and the finally block clears importing even if
            // importKey throws, so the dialog cannot stay locked.
            scope.launch {
                val store = controller.store
                importing = true
                try {
                    store.importKey(ctx, uri, host.id)
                    // Both flags are set only after importKey returns, so a failed import leaves
                    // the dialog as it was.
                    keyStoredInit = true
                    keyStored = true
                } finally {
                    importing = false
                }
            }
        }
    }
    // Outside taps and back are ignored while importing, so the dialog cannot close during an
    // import that will still write to its state.
    AlertDialog(
        onDismissRequest = { if (!importing) onDismiss() },
        confirmButton = {
            val needsKey = keyStoredInit
            val canConnect = !importing &&
                keyPath.isBlank() && (!needsKey || keyPassword.isNotBlank() || keyStored)
            TextButton(enabled = canConnect, onClick = {
                onConnect(keyPath, keyStored, keyPassword)
            }) { Text("Anslut") }
        },
        dismissButton = { TextButton(enabled = !importing, onClick = onDismiss) { Text("Avbryt") } },
        title = {
            Text("Anslut till ${host.name}")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                // Textkroppen scrollar, knapparna ligger kvar.
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // Shows the target as user@address:port in monospace so it can be checked before
                // connecting.
                Text(
                    text = "${host.username}@${host.address}:${host.port}",
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                if (keyStored) {
                    // Nyckel redan sparad: bekräfta det, med möjlighet att byta.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Privat nyckel har sparats.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Accepts any file type. A successful pick replaces the stored key for
                        // this host id.
                        TextButton(onClick = { openKey.launch(arrayOf("*/*")) }) {
                            Text("Byt privat nyckel…")
                        }
                    }
                } else {
                    // Ingen sparad nyckel: välj en ny och ange lösenfrasen.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = keyPath,
                            onValueChange = { keyPath = it },
                            enabled = !importing,
                            label = { Text("Sökväg till privat nyckel") },
                            singleLine = true,
                            textStyle = monoFontStyle(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Same picker as the replace button. A successful import hides this
                        // branch.
                        TextButton(onClick = { openKey.launch(arrayOf("*/*")) }) {
                            Text("Välj privat nyckel från enheten…")
                        }
                        // Masked on screen. Its text is passed to onConnect unchanged.
                        OutlinedTextField(
                            value = keyPassword,
                            onValueChange = { keyPassword = it },
                            enabled = !importing,
                            label = { Text("Lösenfras till nyckeln") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

            }
        },
    )
}
