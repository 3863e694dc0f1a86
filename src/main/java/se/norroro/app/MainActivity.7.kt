package se.norroro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.termux.view.SshTerminalView

@Composable
fun TerminalScreen(
    session: SshSession,
    onDisconnect: () -> Unit
) {
    val context = LocalContext.current
    var terminalView by remember { mutableStateOf<SshTerminalView?>(null) }
    var codexMode by remember { mutableStateOf<CodexMode?>(null) }
    var bannerNotice by remember { mutableStateOf(false) }
    var copiedFeedback by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // All copy paths go through here, so the text always passes through terminalPlainText before
    // it reaches the clipboard. The button then shows the copied label, and nothing here resets
    // that flag.
    fun copyText(text: String) {
        val clipboard = context.getSystemService(
            Context.CLIPBOARD_SERVICE
        ) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText("Norroro terminal", terminalPlainText(text))
        )
        copiedFeedback = true
    }

    // Visas när inget Codex-svar hittades; erbjuder att kopiera den synliga terminalen i stället.
    if (bannerNotice) {
        // The dialog's confirm action copies the same visible text as the menu item and closes the
        // dialog even when no view exists yet.
        AlertDialog(
            onDismissRequest = { bannerNotice = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        terminalView?.let { view -> copyText(view.visibleText()) }
                        bannerNotice = false
                    }
                ) {
                    Text("Kopiera synlig terminal")
                }
            },
            dismissButton = {
                TextButton(onClick = { bannerNotice = false }) { Text("Dölj") }
            },
            text = { Text("Inget nytt Codex-svar i historiken.") }
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TextButton(onClick = onDisconnect) {
                Text("Koppla från")
            }
            Box {
                OutlinedButton(onClick = { menuOpen = true }) {
                    Text(if (copiedFeedback) "Kopierat ✓" else "Kopiera terminal")
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("Kopiera senaste Codex-svar") },
                        onClick = {
                            menuOpen = false
                            session.answerTracker.latest(session.emulator)?.let(::copyText)
                                ?: run { bannerNotice = true }
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Kopiera synlig terminal") },
                        onClick = {
                            menuOpen = false
                            terminalView?.let { view -> copyText(view.visibleText()) }
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Kopiera hela historiken") },
                        onClick = {
                            menuOpen = false
                            copyText(session.emulator.screen.transcriptText)
                        }
                    )
                }
            }
            TextButton(
                onClick = {
                    val clipboard = context.getSystemService(
                        Context.CLIPBOARD_SERVICE
                    ) as ClipboardManager
                    clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.let {
                        session.paste(it.toString())
                    }
                }
            ) {
                Text("Klistra in")
            }
            TextButton(onClick = { codexMode = CodexMode.NORMAL }) { Text("Codex") }
            TextButton(onClick = { codexMode = CodexMode.YOLO }) { Text("YOLO") }
            TextButton(onClick = { terminalView?.keyboard() }) { Text("Tangentbord") }
        }

        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = {
                val view = SshTerminalView(it, session)
                terminalView = view
                view
            },
            update = {
                @Suppress("UNUSED_EXPRESSION")
                session.revision
                it.invalidate()
            }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each pair is a button label and its payload. Esc and Tab are sent raw, while the
            // arrows are single letters completed below.
            listOf("Esc" to "\u001B", "Tab" to "\t", "↑" to "A", "↓" to "B", "←" to "D", "→" to "C")
                .forEach { (label, key) ->
                    TextButton(
                        onClick = {
                            // Piltangenter skickas som ESC O eller ESC [ beroende på markörtangentläget.
                            val payload = if (key.length == 1 && key[0] in "ABCD") {
                                // Arrow buttons carry only the final letter, and the prefix is
                                // picked at click time. With application cursor mode on, "↑" sends
                                // ESC O A, otherwise ESC [ A, so full-screen programs that switch
                                // modes still get keys they recognise.
                                val prefix = if (session.emulator.isCursorKeysApplicationMode) "\u001bO" else "\u001b["
                                prefix + key
                            } else {
                                key
                            }
                            session.send(payload)
                        }
                    ) { Text(label) }
                }
        }
    }

    // codexMode only picks which titled dialog is shown. Dismissing it or pressing Stäng sets it
    // back to null, which hides it.
    codexMode?.let { mode ->
        AlertDialog(
            onDismissRequest = { codexMode = null },
            title = { Text(mode.label) },
            confirmButton = {
                TextButton(onClick = { codexMode = null }) { Text("Stäng") }
            }
        )
    }
}
