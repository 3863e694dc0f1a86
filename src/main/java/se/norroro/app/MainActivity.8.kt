package se.norroro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.termux.view.SshTerminalView

// Help text and buttons of the Codex dialog on the terminal screen, plus small state
// setters used by the host, session, editor, login and terminal screens.

@Composable
private fun TerminalHelpColumn(mode: CodexMode) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Kommandot skickas till den aktiva terminalen. Kör det när du står vid skalets kommandoprompt. Codex måste finnas installerat på maskinen.")
        Spacer(Modifier.height(12.dp))
        Text(mode.command, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        // The extra warning is shown only for YOLO, whose command runs without approvals or
        // sandbox.
        if (mode == CodexMode.YOLO) {
            Spacer(Modifier.height(12.dp))
            Text("Detta ger Codex möjlighet att köra kommandon utan godkännanden eller sandbox på maskinen.")
        }
    }
}

@Composable
private fun TerminalConnectButton(
    session: SshSession,
    mode: CodexMode,
    setMode: (CodexMode?) -> Unit,
    terminalState: MutableState<SshTerminalView?>
) {
    // Connection state is read during composition, so the button is enabled only while the session
    // is connected and sends nothing otherwise.
    val connected = session.connected
    TextButton(
        onClick = {
            session.send("${mode.command}\r")
            setMode(null)
            terminalState.value?.keyboard()
        },
        enabled = connected,
        content = { Text("Anslut") }
    )
}

@Composable
private fun TerminalClearButton(setMode: (CodexMode?) -> Unit) {
    // This only clears the mode and sends nothing to the terminal.
    TextButton(
        onClick = { setMode(null) },
        content = { Text("Rensa") }
    )
}

private fun setHost(state: MutableState<Host>, host: Host) { state.value = host }

private fun setEditedHost(state: MutableState<Host>, host: Host) { state.value = host }

private fun setLoginHost(state: MutableState<Host>, host: Host) { state.value = host }

private fun setSession(state: MutableState<SshSession>, session: SshSession) { state.value = session }

private fun setAction(state: MutableState<() -> Unit>, action: () -> Unit) { state.value = action }

private fun setEditorName(state: MutableState<String>, name: String) { state.value = name }

private fun setEditorAddress(state: MutableState<String>, address: String) { state.value = address }

private fun setEditorPort(state: MutableState<String>, port: String) { state.value = port }

private fun setEditorUserName(state: MutableState<String>, userName: String) { state.value = userName }

private fun setEditorPassword(state: MutableState<String>, password: String) { state.value = password }

private fun setLoginUserName(state: MutableState<String>, userName: String) { state.value = userName }

private fun setLoginPassword(state: MutableState<String>, password: String) { state.value = password }

/**
 * Null detaches the view, so keyboard requests are skipped until a new view is set.
 */
private fun setTerminalView(state: MutableState<SshTerminalView?>, view: SshTerminalView?) { state.value = view }

private fun setTerminalMode(state: MutableState<CodexMode?>, mode: CodexMode?) { state.value = mode }
