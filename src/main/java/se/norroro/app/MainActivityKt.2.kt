package se.norroro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.termux.view.SshTerminalView
import kotlinx.coroutines.delay

@Composable
private fun TerminalScreen(session: SshSession, onReconnect: () -> Unit) {
    val context = LocalContext.current
    var terminalView by remember { mutableStateOf<SshTerminalView?>(null) }
    var restartMode by remember { mutableStateOf<CodexMode?>(null) }
    var copiedTranscript by remember { mutableStateOf(false) }
    var confirmCopy by remember { mutableStateOf(false) }
    var fontMenu by remember { mutableStateOf(false) }
    // Copying reads the whole transcript only after confirmation. If the view is not yet created,
    // nothing is copied, but the "copied" indicator is still set.
    if (confirmCopy) { AlertDialog(onDismissRequest = { confirmCopy = false }, confirmButton = { TextButton(onClick = { terminalView?.snapshotTranscriptForHistory()?.let { (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Terminal", it)) }; confirmCopy = false; copiedTranscript = true }) { Text("Kopiera") } }, dismissButton = { TextButton(onClick = { confirmCopy = false }) { Text("Avbryt") } }, title = { Text("Kopiera transkript?") }, text = { Text("Hela terminalhistoriken kopieras till urklipp.") }) }
    // Resets the "copied" indicator after a short delay
    if (copiedTranscript) LaunchedEffect(copiedTranscript) { delay(2_000); copiedTranscript = false }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box {
                OutlinedButton(
                    onClick = { fontMenu = true },
                    shape = RoundedCornerShape(9.dp),
                ) { Text(if (copiedTranscript) "Kopierat" else "Meny") }
                DropdownMenu(expanded = fontMenu, onDismissRequest = { fontMenu = false }) {
                    // The check mark tracks session.terminalFontSize. Picking a size sets it on
                    // the session for this screen and also saves it to preferences.
                    TerminalFontSize.values().forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(item.label, Modifier.weight(1f))
                                    if (session.terminalFontSize == item) Text("✓", color = MaterialTheme.colorScheme.primary)
                                }
                            },
                            onClick = {
                                session.terminalFontSize = item
                                PreferencesStore(context).saveTerminalFontSize(item)
                                fontMenu = false
                            },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("Kopiera transkript") },
                        onClick = {
                            fontMenu = false
                            confirmCopy = true
                        },
                    )
                }
            }
            // Paste does nothing when clipboardText returns null. Otherwise the text is sent as
            // typed input.
            OutlinedButton(onClick = { clipboardText(context)?.let {
                session.sendText(it)
            } }, enabled = session.connected) { Text("Paste") }
            // The first and last CodexMode entries are the two restart targets, so reordering the
            // enum changes which modes these buttons offer. The buttons open a confirmation dialog
            // and do not restart directly.
            FilledTonalButton(onClick = { restartMode = CodexMode.values().first() }, enabled = session.connected, shape = RoundedCornerShape(9.dp)) { Text(CodexMode.values().first().title) }
            FilledTonalButton(onClick = { restartMode = CodexMode.values().last() }, enabled = session.connected, shape = RoundedCornerShape(9.dp)) { Text(CodexMode.values().last().title) }
            // Clear is enabled even when disconnected because it acts only on the local view.
            OutlinedButton(onClick = {
                terminalView?.clearScreen()
            }) { Text("Clear") }
        }
        // This notice shows once the session has stopped running, so its history stays visible.
        // Reconnect is handed to the caller, which opens a separate session.
        if (!session.running) Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("Historik från session ${session.sessionNumber}. Återanslutning öppnar en ny, separat session.", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton(onClick = onReconnect) { Text("Reconnect") }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        // The weight makes the terminal take all height left over by the rows above and below it.
        AndroidView(
            factory = { ctx -> SshTerminalView(ctx).also { view -> view.attachSession(session); terminalView = view } },
            modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black),
            update = { view -> view.attachSession(session) },
        )
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // The arrow buttons send only the final letter of a cursor sequence, with no escape
            // prefix. "clear", "/model" and "/status" end in a carriage return so they run at
            // once, while the control characters are sent bare.
            listOf("Esc" to "\u001B", "clear" to "clear\r", "Tab" to "\t", "Ctrl+C" to "\u0003", "Ctrl+D" to "\u0004", "Ctrl+L" to "\u000C", "↑" to "A", "↓" to "B", "←" to "D", "→" to "C", "Enter" to "\r", "/model" to "/model\r", "/status" to "/status\r").forEach { (label, value) -> TextButton({ session.sendText(value) }, enabled = session.connected, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(label) } }
        }
    }
    // The mode is copied into a local before restartMode is cleared, so the dialog closes first
    // and the restart still uses the chosen mode. The current session.effort is passed through
    // unchanged.
    restartMode?.let { mode -> AlertDialog(onDismissRequest = { restartMode = null }, confirmButton = { TextButton(onClick = { val active = mode; restartMode = null; session.startCodex(active, session.effort) }) { Text("Reconnect") } }, dismissButton = { TextButton(onClick = { restartMode = null }) { Text("Avbryt") } }, title = { Text("Reconnect sessionen till ${mode.title}?") }, text = { Text("Sessionen stoppas gracefully och ansluter sedan till ${mode.title} via SSH.") }) }
}
