package se.norroro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable
private fun HostEditorFields(
    name: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    error: MutableState<String?>
) {
    // Scrolling keeps all four fields and the error message reachable when the column is taller
    // than the space it is given.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedTextField(nameValue(name), { setName(name, it) }, label = { Text("Name") },
            singleLine = true)
        OutlinedTextField(hostValue(host), { setHost(host, it) }, label = { Text("Host (IP or hostname)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii), singleLine = true)
        // The Number keyboard is only a hint, so pasted or typed non-digit text can still reach
        // the port state.
        OutlinedTextField(portValue(port), { setPort(port, it) }, label = { Text("SSH port (usually 22)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        OutlinedTextField(userValue(user), { setUser(user, it) }, label = { Text("Username on the host") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii), singleLine = true)

        // The error line takes up no space while the error is null.
        errorValue(error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * A null editing creates a new host with a fresh random UUID; otherwise the existing id is reused
 * so the save replaces that host.
 */
@Composable
private fun HostEditorSaveButton(
    editing: Host?,
    name: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    error: MutableState<String?>,
    onSave: (Host) -> Unit
) {
    TextButton(onClick = {
        // Save only when validation reports no error; an edited host keeps its id.
        setError(error, hostValidation(nameValue(name), hostValue(host), portValue(port), userValue(user)))
        if (errorValue(error) == null) {
            // toInt throws on non-numeric text, so it runs only after validation returned no
            // error. Trimming happens here, so the edited state keeps any surrounding spaces.
            onSave(Host(editing?.id ?: UUID.randomUUID().toString(),
                nameValue(name).trim(), hostValue(host).trim(), portValue(port).toInt(), userValue(user).trim()))
        }
    }) { Text("Save") }
}

@Composable
private fun HostEditorCancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) { Text("Cancel") }
}
