package se.norroro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Mint = norroroMint

@Composable private fun SessionTabItem(controller: SshSessionController, session: SshSession, active: Boolean, onClose: (SshSession) -> Unit, showNumber: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { controller.select(session) }, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // A session that has stopped shows as ended even if it still reports connected;
            // "connecting" appears only while running and unconnected.
            val status = if (!session.running) " · avslutad" else if (!session.connected) " · ansluter" else ""
            val label = buildString {
                append(session.host.name)
                // The session number is appended only when showNumber is set, letting the caller
                // tell apart several tabs to the same host.
                if (showNumber) append(" · ").append(session.sessionNumber)
                append(status)
            }
            Text(label, color = if (active) Mint else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
        // Only the active tab offers a close button.
        if (active) {
            IconButton(
                onClick = { onClose(session) },
                modifier = Modifier.size(40.dp).semantics { contentDescription = "Stäng session ${session.host.name}" },
            ) {
                // The button's semantics already name the host, so the icon itself carries no
                // description.
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}

@Composable
private fun HostEditor(host: Host?, onDismiss: () -> Unit, onSave: (Host) -> Unit) {
    var name by remember { mutableStateOf(host?.name.orEmpty()) }
    var address by remember { mutableStateOf(host?.address.orEmpty()) }
    // A null host or a null port both prefill "22", so the port field is never empty when the
    // editor opens.
    var portText by remember { mutableStateOf(host?.port?.toString().orEmpty().ifBlank { "22" }) }
    var user by remember { mutableStateOf(host?.user.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (host == null) "Lägg till maskin" else "Redigera maskin") },
        text = {
            Column {
                // Every field gets the same error flag and message, so one failed check marks all
                // four fields invalid, not just the offending one.
                InlineTextValue("Namn", name, { name = it }, error == null, error)
                InlineTextValue("Adress", address, { address = it }, error == null, error)
                InlineTextValue("Port", portText, { portText = it }, error == null, error)
                InlineTextValue("Användarnamn", user, { user = it }, error == null, error)
                error?.let { InlineError(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                when {
                    // The checks run in order and only the first failure is shown; error is not
                    // cleared on edit, so it stays until the next save attempt.
                    name.isBlank() -> error = "Namn måste fyllas i."
                    address.isBlank() -> error = "Adress måste fyllas i."
                    // Only parseability is checked: zero, negative or out-of-range ports pass, as
                    // does an all-whitespace user name.
                    portText.toIntOrNull() == null -> error = "Port måste vara ett nummer."
                    else -> onSave(Host(host?.id.orEmpty(), name, address, portText.toInt(), user))
                }
            }) { Text("Spara") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Avbryt") } },
    )
}
