/*
 * Builds the Compose screens and dialog buttons for picking, editing, deleting and connecting to
 * SSH machines, and for driving a live terminal session. Callers own the shared MutableState
 * holders for the selected host, edited host, editing flag, pending delete, pending close and
 * pending notification action, and pass them in; the small helpers here only read, set or null
 * them. Connecting goes through connectWithPermission, which may park the connect lambda in
 * pendingNotificationAction and launch the permission request; runPendingAction must then be
 * called from the launcher's result to run and drop it. TerminalScreen keeps its own view and
 * dialog state and sends text to the session through SshSession.send.
 */
package se.norroro.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import android.content.ClipData
import android.content.ClipboardManager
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
private fun deleteHostMessage(host: Host) = Text("Ta bort ${host.name}?")

/**
 * Nulling the holder withdraws the pending close question; both close-dialog buttons call this.
 */
private fun clearSession(pendingCloseSession: MutableState<SshSession?>) {
    pendingCloseSession.value = null
}

@Composable
private fun closeSessionButton(
    controller: SshSessionController,
    pendingCloseSession: MutableState<SshSession?>,
    session: SshSession,
) = TextButton({
    // The holder is cleared before closeSession runs, and the session to close comes from the
    // parameter, not from the holder.
    clearSession(pendingCloseSession)
    controller.closeSession(session)
}) { Text("Stäng") }

@Composable
private fun dismissCloseButton(pendingCloseSession: MutableState<SshSession?>) =
    TextButton({
        clearSession(pendingCloseSession)
    }) { Text("Avbryt") }

@Composable
private fun closeSessionMessage(session: SshSession) = Text("Stäng ${session.host.name}?")

/**
 * Passes a yes to the controller's pending host question; rejectHost below passes a no.
 */
private fun acceptHost(controller: SshSessionController) {
    controller.answerHost(true)
}

@Composable
private fun acceptHostButton(controller: SshSessionController) =
    TextButton({ acceptHost(controller) }) { Text("Ja") }

private fun rejectHost(controller: SshSessionController) {
    controller.answerHost(false)
}

@Composable
private fun rejectHostButton(controller: SshSessionController) =
    TextButton({ rejectHost(controller) }) { Text("Nej") }

/**
 * Reading state.value during composition subscribes the caller, so HostCard recomposes and shows
 * or hides its delete dialog when the holder changes.
 */
private fun readHost(state: MutableState<Host?>): Host? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readEditedHost(state: MutableState<Host?>): Host? = state.value

private fun readSelectedHost(state: MutableState<Host?>): Host? = state.value

private fun readSession(state: MutableState<SshSession?>): SshSession? = state.value

private fun readAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

// Runs the action that was held back while the notification permission was requested.
fun runPendingAction(
    pendingNotificationAction: MutableState<(() -> Unit)?>,
    granted: Boolean,
) {
    // A null holder, as when no connect was parked, runs nothing; the holder is nulled afterwards
    // so a later permission result cannot run the same connect twice.
    readAction(pendingNotificationAction)?.let { it() }
    pendingNotificationAction.value = null
}

fun showOrSelectSession(
    session: SshSession?,
    controller: SshSessionController,
) {
    // With a session the controller switches to the machine list; without one it re-selects
    // controller.selected, and does nothing if that is null too.
    if (session != null) controller.showMachines() else controller.selected?.let { controller.select(it) }
}

fun selectSession(
    selectedSession: MutableState<SshSession?>,
    session: SshSession,
) {
    selectedSession.value = session
}

fun startEditing(state: MutableState<Boolean>) {
    setFlag(state, true)
}

fun setFlagOnB(state: MutableState<Boolean>) {
    setFlag(state, true)
}

/**
 * Each row is keyed by host.id, so Compose keeps per-row remembered state, such as HostCard's
 * pendingDelete, with the same host when the list changes; ids must be unique or the lazy list
 * throws.
 */
fun LazyListScope.hostList(
    controller: SshSessionController,
    selectedHost: MutableState<Host?>,
    editing: MutableState<Boolean>,
    editedHost: MutableState<Host?>,
) = items(controller.hosts, { host -> host.id }) { host ->
    HostRow(host, selectedHost, editing, editedHost)
}

fun editHostOf(
    session: SshSession,
    editedHost: MutableState<Host?>,
) {
    editedHost.value = session.host
}

fun dismissEditor(
    editing: MutableState<Boolean>,
    editedHost: MutableState<Host?>,
) {
    // Both the flag and the edited host are reset, so a later edit does not start from a stale
    // host.
    setFlag(editing, false)
    editedHost.value = null
}

fun saveHost(
    controller: SshSessionController,
    editing: MutableState<Boolean>,
    editedHost: MutableState<Host?>,
    it: Host,
) {
    // The host is saved before the editor state is reset, and the reset matches dismissEditor's.
    controller.saveHost(it)
    setFlag(editing, false)
    editedHost.value = null
}

fun clearHost(editedHost: MutableState<Host?>) {
    editedHost.value = null
}

@Composable
private fun hostDeleteButton(
    controller: SshSessionController,
    host: Host,
    pendingDelete: MutableState<Host?>,
) = TextButton({
    // Deletion runs first, then the holder is nulled so this card's dialog closes.
    controller.delete(host)
    clearHost(pendingDelete)
}) { Text("Ta bort") }

@Composable
private fun cancelDeleteButton(pendingDelete: MutableState<Host?>) =
    TextButton({
        clearHost(pendingDelete)
    }) { Text("Avbryt") }

private fun clearPendingDelete(pendingDelete: MutableState<Host?>) {
    pendingDelete.value = null
}

// Connects right away, or first asks for the notification permission and connects afterwards.
fun connectWithPermission(
    context: Context,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    selectedHost: MutableState<Host?>,
    controller: SshSessionController,
    host: Host,
    pendingNotificationAction: MutableState<(() -> Unit)?>,
    password: String,
    savePassword: Boolean,
    phrase: String,
) {
    // The selected host is cleared before connecting, whether the connect runs now or after the
    // permission answer.
    clearHost(selectedHost)
    // The lambda captures the credentials so the same connect can run later from runPendingAction.
    val connect: () -> Unit = { controller.connect(host, password, savePassword, phrase) }
    // Below API 33 notifications need no runtime grant, so the check is skipped and connect runs
    // at once.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
    ) {
        // Parked before launch so the result callback finds it; a second call before the result
        // replaces the first parked connect.
        pendingNotificationAction.value = connect
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        connect()
    }
}

/**
 * Draws one session: a scrollable top bar for font size, transcript copy, paste, mode restart and
 * clear; a notice with Reconnect once the session no longer runs; the terminal view; and a bottom
 * row of fixed key strings.
 */
@Composable
private fun TerminalScreen(session: SshSession, onReconnect: () -> Unit) {
    val context = LocalContext.current
    // Set by the AndroidView factory and null until the view exists, so Clear and copy do nothing
    // before then.
    var terminalView by remember { mutableStateOf<SshTerminalView?>(null) }
    // Non-null while the restart confirmation is open, holding the mode that was chosen.
    var restartMode by remember { mutableStateOf<CodexMode?>(null) }
    var copiedTranscript by remember { mutableStateOf(false) }
    var confirmCopy by remember { mutableStateOf(false) }
    var fontMenu by remember { mutableStateOf(false) }
    // Confirming snapshots the whole transcript into a plain-text clip labelled Terminal; if no
    // view exists yet nothing is copied, but the Kopierat label still shows.
    if (confirmCopy) { AlertDialog(onDismissRequest = { confirmCopy = false }, confirmButton = { TextButton(onClick = { terminalView?.snapshotTranscriptForHistory()?.let { (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Terminal", it)) }; confirmCopy = false; copiedTranscript = true }) { Text("Kopiera") } }, dismissButton = { TextButton(onClick = { confirmCopy = false }) { Text("Avbryt") } }, title = { Text("Kopiera transkript?") }, text = { Text("Hela terminalhistoriken kopieras till urklipp.") }) }
    // Resets the "copied" indicator after a short delay
    if (copiedTranscript) LaunchedEffect(copiedTranscript) { delay(2_000); copiedTranscript = false }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box {
                // The button reads Kopierat for the two seconds after a copy and Meny otherwise.
                OutlinedButton(
                    onClick = { fontMenu = true },
                    shape = RoundedCornerShape(9.dp),
                ) { Text(if (copiedTranscript) "Kopierat" else "Meny") }
                DropdownMenu(expanded = fontMenu, onDismissRequest = { fontMenu = false }) {
                    // One entry per TerminalFontSize with the current one checked; picking sets it
                    // on the session and persists it through PreferencesStore.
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
            // Sends clipboard text as typed input; when clipboardText returns null nothing is
            // sent.
            OutlinedButton(onClick = { clipboardText(context)?.let {
                session.send(it)
            } }, enabled = session.connected) { Text("Paste") }
            // The two mode buttons use the first and last CodexMode entries; they only open the
            // confirmation, and the restart runs from its dialog.
            FilledTonalButton(onClick = { restartMode = CodexMode.values().first() }, enabled = session.connected, shape = RoundedCornerShape(9.dp)) { Text(CodexMode.values().first().label) }
            FilledTonalButton(onClick = { restartMode = CodexMode.values().last() }, enabled = session.connected, shape = RoundedCornerShape(9.dp)) { Text(CodexMode.values().last().label) }
            OutlinedButton(onClick = {
                terminalView?.clearScreen()
            }) { Text("Clear") }
        }
        // Shown once session.running is false; onReconnect comes from the caller.
        if (!session.running) Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("Historik från session ${session.sessionNumber}. Återanslutning öppnar en ny, separat session.", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton(onClick = onReconnect) { Text("Reconnect") }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        // The factory runs once per view and records it in terminalView; update reattaches the
        // session on recompositions, so a new session object passed to this screen is wired into
        // the existing view.
        AndroidView(
            factory = { ctx -> SshTerminalView(ctx).also { view -> view.attachSession(session); terminalView = view } },
            modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black),
            update = { view -> view.attachSession(session) },
        )
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // Each button sends its fixed string through session.send unchanged, and all are
            // disabled while the session is not connected.
            listOf("Esc" to "\u001B", "clear" to "clear\r", "Tab" to "\t", "Ctrl+C" to "\u0003", "Ctrl+D" to "\u0004", "Ctrl+L" to "\u000C", "↑" to "A", "↓" to "B", "←" to "D", "→" to "C", "Enter" to "\r", "/model" to "/model\r", "/status" to "/status\r").forEach { (label, value) -> TextButton({ session.send(value) }, enabled = session.connected, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(label) } }
        }
    }
    // The let keeps the mode after restartMode is cleared, so the dialog closes first
    // and the restart still uses the chosen mode. The current session.effort is passed through
    // unchanged.
    restartMode?.let { mode -> AlertDialog(onDismissRequest = { restartMode = null }, confirmButton = { TextButton(onClick = { restartMode = null; session.startCodex(mode, session.effort) }) { Text("Reconnect") } }, dismissButton = { TextButton(onClick = { restartMode = null }) { Text("Avbryt") } }, title = { Text("Reconnect sessionen till ${mode.label}?") }, text = { Text("Sessionen stoppas gracefully och ansluter sedan till ${mode.label} via SSH.") }) }
}

/**
 * One machine: tap logs in, a long press connects with its stored settings; Redigera edits it and
 * Ta bort asks before the machine, its key and its pinned server key are removed.
 */
@Composable
fun HostCard(host: Host, onClick: () -> Unit, onLongClick: () -> Unit, onEdit: () -> Unit) {
    // viewModel returns the NorroroModel scoped to the current owner, so cards under the same
    // owner share one controller.
    val controller = viewModel<NorroroModel>().session
    // Kept per card; keyed items in hostList keep it attached to its host.
    val pendingDelete = remember { mutableStateOf<Host?>(null) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF101923)),
        border = BorderStroke(1.dp, NorroroLine)
    ) {
        HostCardBody(host, onClick, onLongClick, onEdit, DeletingHostAction(host, pendingDelete))
    }
    // The delete dialog exists only while pendingDelete holds a host; dismissing or cancelling
    // nulls the holder.
    readHost(pendingDelete)?.let { h ->
        AlertDialog(
            { clearPendingDelete(pendingDelete) },
            confirmButton = { hostDeleteButton(controller, h, pendingDelete) },
            dismissButton = { cancelDeleteButton(pendingDelete) },
            title = { deleteHostMessage(h) },
            text = ComposableSingletonsMainActivityKt.deleteHostText,
        )
    }
}

/** HostCard's content for a card drawn by NorroroItemContent, which owns the delete question. */
@Composable
fun HostContent(host: Host, editorDelegate: MutableState<Host?>, deletingDelegate: MutableState<Host?>, loginDelegate: MutableState<Host?>) =
    HostCardBody(host, LoginHostAction(host, loginDelegate), LoginHostAction(host, loginDelegate), EditorHostAction(host, editorDelegate), DeletingHostAction(host, deletingDelegate))

/**
 * Tap and long press both use LoginHostAction on selectedHost; Redigera sets the editing flag and
 * puts this host in editedHost.
 */
@Composable
fun HostRow(host: Host, selectedHost: MutableState<Host?>, editing: MutableState<Boolean>, editedHost: MutableState<Host?>) =
    HostCard(host, LoginHostAction(host, selectedHost), LoginHostAction(host, selectedHost)) { startEditing(editing); editedHost.value = host }

/**
 * combinedClickable sits before padding in the modifier chain, so taps on the padded area also
 * count; the edit and delete buttons take their own clicks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HostCardBody(host: Host, onClick: () -> Unit, onLongClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Column(Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(start = 18.dp, top = 16.dp, end = 8.dp)) {
        Text(host.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Shows the connection target as user@address:port.
        Text("${host.user}@${host.address}:${host.port}", fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onEdit, content = ComposableSingletonsMainActivityKt.editLabel)
            TextButton(onDelete, content = ComposableSingletonsMainActivityKt.deleteLabel)
        }
    }
}
