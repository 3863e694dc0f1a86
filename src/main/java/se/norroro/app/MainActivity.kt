/*
 * Hosts the whole Compose interface in one activity: the Norroro screen shows either the
 * saved-host list or, once the controller has an active session, that session's terminal.
 * Screen-level choices are held as nullable remembered state: a host being edited, logged into or
 * long-pressed, or a session tab awaiting a close confirmation. A non-null value shows the
 * matching dialog, and closing the dialog resets it to null. The controller owns the sessions,
 * hosts, key store, the unknown-host-key question and the connection error. Dialogs call back into
 * it with saveHost, connect, answerHost, closeSession and select. TerminalScreen sends keys,
 * pasted text and Codex commands through the session and copies its text to the system clipboard.
 */
package se.norroro.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import java.util.UUID
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.compose.material3.Switch
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.viewinterop.AndroidView
import com.termux.view.SshTerminalView

/**
 * Single entry activity; all UI is drawn by Compose rather than by XML layouts.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs the shared root content lambda as this activity's Compose content.
        setContent(content = ComposableSingletonsMainActivityKt.rootContent)
    }
}

/**
 * Root screen; every dialog below is drawn after the main Column, so it appears on top of
 * whichever screen is showing.
 */
@Composable
fun Norroro(controller: SshSessionController) {
    // Non-null while an existing host is open in the editor; saving or dismissing the editor
    // resets it to null.
    var editorHost by remember { mutableStateOf<Host?>(null) }
    // True when the editor is open for a brand-new host, so HostEditor receives a null host.
    var showEditor by remember { mutableStateOf(false) }
    // Host whose login dialog is open; set by tapping a host card.
    var loginHost by remember { mutableStateOf<Host?>(null) }
    // Host chosen by long press; it drives the quick "Anslut" confirmation, which connects without
    // asking for credentials.
    var dialogHost by remember { mutableStateOf<Host?>(null) }
    // Session whose tab close button was pressed; a confirmation must be answered before
    // controller.closeSession runs.
    var selectedSession by remember { mutableStateOf<SshSession?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState, not a delegated var, so the same holder can be handed to
    // loginImportKey and observed by the login dialog.
    val importing = remember { mutableStateOf(false) }
    // Null until the notification permission request returns, so the request is launched at most
    // once while this state lives.
    var permissionResult by remember { mutableStateOf<Boolean?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionResult = granted
    }
    // Read once per composition; the back handler and the choice between the host list and the
    // terminal both use this snapshot.
    val session = controller.activeSession
    // Back is intercepted only when a session is active or something is selected. During a
    // connection attempt it cancels by disconnecting; otherwise it clears the selection.
    BackHandler(enabled = session != null || controller.selected != null) {
        if (controller.isConnecting) session?.disconnect() else controller.select(null)
    }
    // The safe-drawing and IME paddings keep the tabs, list and terminal keys clear of system bars
    // and above the on-screen keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0E1F27), Color(0xFF090F17), Color(0xFF090F17))))
            .safeDrawingPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tabs appear as soon as any session exists, on both the host list and the terminal. A
        // tab's close button only records the session, and the confirmation dialog does the
        // closing.
        if (controller.sessions.isNotEmpty()) SessionTabs(controller) { selectedSession = it }
        // The host list shows only when there is no active session. Otherwise the terminal is
        // wrapped in key(sessionNumber), so switching sessions discards remembered terminal state
        // such as the view reference, open menu and Codex dialog instead of reusing them for
        // another session.
        if (session == null) {
            Column(modifier = Modifier.padding(24.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFF142430), border = BorderStroke(1.dp, NorroroLine)) { Text("›", color = NorroroCyan, fontSize = 28.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 11.dp)) }
                    Text("Norroro", fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
                }
                Spacer(Modifier.height(8.dp))
                Text("Din väg till terminalen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(24.dp))
                HorizontalDivider(color = NorroroLine)
                Spacer(Modifier.height(24.dp))
                Text("SSH FÖR ANDROID", color = Mint, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Mina maskiner", fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                    FilledTonalButton(onClick = { showEditor = true }, shape = RoundedCornerShape(9.dp)) { Text("Ny +") }
                }
            }
            // Both the empty placeholder and the LazyColumn take weight(1f), which keeps the
            // version footer pinned to the bottom of the screen.
            if (controller.hosts.isEmpty()) {
                Column(modifier = Modifier.weight(1f).fillMaxWidth().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("›_", color = Mint, fontSize = 64.sp, fontFamily = FontFamily.Monospace)
                    Text("Här börjar nästa session", fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                Text("Lägg till en maskin för att ansluta med SSH. Dina maskiner sparas på den här mobilen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = { showEditor = true },
                        shape = RoundedCornerShape(9.dp),
                    ) { Text("Lägg till maskin +") }
                }
            } else LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Items are keyed by host id, so list changes keep each card's identity. A tap
                // opens login, a long press opens quick connect, and edit opens the editor.
                items(controller.hosts, key = { it.id }) { h ->
                    HostCard(h, onClick = { loginHost = h }, onLongClick = { dialogHost = h }, onEdit = { editorHost = h })
                }
            }
            Text("SSH · Lokalt sparat · Norroro 1.1", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        } else key(session.sessionNumber) { TerminalScreen(session) { session.disconnect() } }
    }
    // One editor serves both cases: showEditor for a new host, editorHost for editing. Saving
    // passes the host to controller.saveHost before both flags are cleared.
    if (showEditor || editorHost != null) HostEditor(editorHost, { showEditor = false; editorHost = null }) { host ->
        controller.saveHost(host); showEditor = false; editorHost = null
    }
    // On connect, Android 13 and later first asks for POST_NOTIFICATIONS if it has not been asked
    // yet and is not granted. The connect call is not held back waiting for the answer. The lambda
    // given to connect clears loginHost, which closes the dialog when the controller runs it.
    loginHost?.let { h ->
        LoginDialog(h, controller, importing.value, { uri, hasKey, useKey ->
            scope.launch { loginImportKey(controller, importing, context, uri, h, hasKey, useKey) }
        }, onSave = { user, keep, password ->
            if (permissionResult == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            controller.connect(h, user, keep, password) { loginHost = null }
        }) { loginHost = null }
    }
    // Quick connect from a long press calls controller.connect with only the host and closes the
    // dialog straight away.
    dialogHost?.let { h ->
        AlertDialog({ dialogHost = null }, title = { Text(h.name) }, text = { Text("Anslut till den här maskinen?") },
            confirmButton = { Button({ controller.connect(h); dialogHost = null }) { Text("Anslut") } },
            dismissButton = { TextButton({ dialogHost = null }) { Text("Avbryt") } })
    }
    // Confirming calls controller.closeSession for the tab's session; dismissing or "Avbryt" only
    // clears the pending choice.
    selectedSession?.let { active ->
        AlertDialog({ selectedSession = null }, title = { Text(active.host.name) }, text = { Text("Stäng denna terminal?") }, confirmButton = { TextButton({ controller.closeSession(active); selectedSession = null }) { Text("Stäng") } }, dismissButton = { TextButton({ selectedSession = null }) { Text("Avbryt") } })
    }
    // Shown while the controller has an unanswered host-key question. Dismissing the dialog any
    // other way counts as rejecting, just like "Avbryt".
    controller.hostQuestion?.let { q ->
        AlertDialog({ controller.answerHost(false) }, confirmButton = { TextButton({ controller.answerHost(true) }) { Text("Acceptera") } }, dismissButton = { TextButton({ controller.answerHost(false) }) { Text("Avbryt") } }, title = { Text("Okänd nyckel") }, text = { Text(q.message) })
    }
    // Any connection error set on the controller, including key deletion failures from the login
    // dialog, appears here until clearError nulls it.
    controller.error?.let { error -> AlertDialog({ clearError(controller) }, title = { Text("Kunde inte ansluta") }, text = { Text(error) }, confirmButton = { TextButton({ clearError(controller) }) { Text("OK") } }) }
}

/**
 * Local alias for the accent color used by the tabs and headings.
 */
private val Mint = norroroMint

/**
 * Clearing the controller's error removes the error dialog on the next recomposition.
 */
private fun clearError(controller: SshSessionController) { controller.error = null }
/**
 * Has the same effect as clearError: the controller's single error field is set to null.
 */
private fun clearHostError(controller: SshSessionController) { controller.error = null }

/**
 * Shows a message as plain text with the default style.
 */
@Composable
private fun norroroErrorText(
    message: String
) {
    Text(message)
}

/**
 * A text button that clears the controller error when pressed; its label content is empty.
 */
@Composable
private fun norroroDismissButton(
    controller: SshSessionController
) {
    TextButton(onClick = { clearError(controller) }) {
    }
}

/**
 * Host-key prompt body naming the host's address and port, followed by the fingerprint to compare.
 */
@Composable
private fun norroroHostQuestionContent(question: HostQuestion) {
    Column {
        Text(
            "Första anslutningen till ${question.host.address}:${question.host.port}. " +
                "Jämför fingeravtrycket med serverns SSH-nyckel innan du fortsätter."
        )
        Spacer(Modifier.height(16.dp))
        // Monospace keeps the fingerprint's characters aligned, so it is easier to compare against
        // the server's key by eye.
        Text(
            question.fingerprint,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/** Compact multi-tab row with mint accents. */
@Composable
private fun SessionTabs(
    controller: SshSessionController,
    onClose: (SshSession) -> Unit
) {
    // Horizontal scrolling lets any number of tabs plus the add button fit one row without
    // wrapping.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One tab is drawn per controller session, in the controller's order.
        controller.sessions.forEach { session ->
            val selected = controller.activeSession === session
            // Counts how many sessions share this host name; when there are two or more, the tab
            // shows its session number too. Example: two sessions to "pi" numbered 1 and 3 read
            // "pi · 1" and "pi · 3", while a lone "web" tab reads just "web".
            val duplicateName = controller.sessions.count {
                it.host.name == session.host.name
            } > 1
            // Identity comparison (===) decides the highlight, so two sessions to the same host
            // are never both marked selected.
            Surface(
                shape = RoundedCornerShape(9.dp),
                color = if (selected) {
                    Mint.copy(alpha = 0.16f)
                } else {
                    Color(0xFF101923)
                },
                border = BorderStroke(1.dp, if (selected) Mint else NorroroLine)
            ) {
                // The selected flag is passed on as active, which also decides whether the close
                // icon is shown.
                SessionTabItem(controller, session, selected, onClose, duplicateName)
            }
        }
        // The add button calls controller.showMachines through addSessionTab instead of opening a
        // session directly.
        OutlinedButton(
            onClick = { addSessionTab(controller) },
            shape = RoundedCornerShape(9.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            content = ComposableSingletonsMainActivityKt.newSessionLabel,
        )
    }
}

/**
 * Tab contents: tapping the label selects the session; the close icon hands it to onClose for
 * confirmation.
 */
@Composable private fun SessionTabItem(controller: SshSessionController, session: SshSession, active: Boolean, onClose: (SshSession) -> Unit, showNumber: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { controller.select(session) }, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // An ended session reads " · avslutad" even if it was never connected, because running
            // is checked before connected. A session that is running but not yet connected reads "
            // · ansluter".
            val status = if (!session.running) " · avslutad" else if (!session.connected) " · ansluter" else ""
            // Label order is name, then the optional number, then the status. Example: "pi · 2 ·
            // ansluter".
            val label = buildString {
                append(session.host.name)
                if (showNumber) append(" · ").append(session.sessionNumber)
                append(status)
            }
            Text(label, color = if (active) Mint else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
        // Only the active tab offers a close button.
        if (active) {
            // The 40 dp size gives the icon a usable touch target; the semantics description names
            // the host for screen readers, while the icon itself has none.
            IconButton(
                onClick = { onClose(session) },
                modifier = Modifier.size(40.dp).semantics { contentDescription = "Stäng session ${session.host.name}" },
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}

/**
 * Host add/edit dialog. Field values are copied from host into local state once, on first
 * composition, and only handed back through onSave after validation passes.
 */
@Composable
private fun HostEditor(host: Host?, onDismiss: () -> Unit, onSave: (Host) -> Unit) {
    // remember has no key, so a different host passed to an already open editor would not reload
    // these fields.
    var name by remember { mutableStateOf(host?.name.orEmpty()) }
    var address by remember { mutableStateOf(host?.address.orEmpty()) }
    // A new host starts with port "22"; an existing host shows its stored port.
    var portText by remember { mutableStateOf(host?.port?.toString().orEmpty().ifBlank { "22" }) }
    var user by remember { mutableStateOf(host?.user.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The title depends only on whether a host was given, "Lägg till maskin" for none and
    // "Redigera maskin" otherwise.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (host == null) "Lägg till maskin" else "Redigera maskin") },
        text = {
            Column {
                // Every field receives the same error and a valid flag of error == null, so one
                // failed save marks all four fields at once.
                InlineTextValue("Namn", name, { name = it }, error == null, error)
                InlineTextValue("Adress", address, { address = it }, error == null, error)
                InlineTextValue("Port", portText, { portText = it }, error == null, error)
                InlineTextValue("Användarnamn", user, { user = it }, error == null, error)
                // The validation message is also shown once below the fields.
                error?.let { InlineError(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // Only the first failure is shown; error is not cleared on edit, so it stays until
                // the next save attempt.
                error = hostValidation(name, address, portText, user)
                if (error == null) onSave(Host(host?.id.orEmpty(), name, address, portText.toInt(), user))
            }) { Text("Spara") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Avbryt") } },
    )
}

/**
 * Alternative editor form whose four fields and error live in caller-owned MutableState holders,
 * read and written through the small accessor functions at the end of the file.
 */
@Composable
private fun HostEditorFields(
    name: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    error: MutableState<String?>
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each field writes straight into its holder through its setter, so the save button always
        // reads the latest typed text.
        OutlinedTextField(nameValue(name), { setName(name, it) }, label = { Text("Name") },
            singleLine = true)
        OutlinedTextField(hostValue(host), { setHost(host, it) }, label = { Text("Host (IP or hostname)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii), singleLine = true)
        OutlinedTextField(portValue(port), { setPort(port, it) }, label = { Text("SSH port (usually 22)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        OutlinedTextField(userValue(user), { setUser(user, it) }, label = { Text("Username on the host") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii), singleLine = true)

        // The error line appears only while the error holder is non-null.
        errorValue(error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Save button paired with HostEditorFields; it validates the shared states and builds the Host
 * only when validation passes.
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
    // hostValidation sees the untrimmed port text, and the same text is parsed below, so toInt()
    // runs only on text that already passed toIntOrNull.
    TextButton(onClick = {
        // Save only when validation reports no error; an edited host keeps its id.
        setError(error, hostValidation(nameValue(name), hostValue(host), portValue(port), userValue(user)))
        if (errorValue(error) == null) {
            // A new host gets a random UUID string as its id, and an edited host keeps its own.
            // Name, address and user are trimmed before saving, so "  pi " is stored as "pi".
            onSave(Host(editing?.id ?: UUID.randomUUID().toString(),
                nameValue(name).trim(), hostValue(host).trim(), portValue(port).toInt(), userValue(user).trim()))
        }
    }) { Text("Save") }
}

/**
 * Plain cancel button; it only calls onCancel, and nothing is validated or saved.
 */
@Composable
private fun HostEditorCancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) { Text("Cancel") }
}

/**
 * Key-based login variant: it can import a private key into controller.store through the system
 * document picker, then calls onConnect with the typed path, whether a key is stored, and the
 * passphrase.
 */
@Composable
private fun LoginDialog(controller: SshSessionController, host: Host,
    onDismiss: () -> Unit, onConnect: (keyPath: String, useKey: Boolean, passphrase: String) -> Unit) {
    // Both flags start from the store's answer at first composition; a successful import below
    // sets both to true.
    var keyStored by remember { mutableStateOf(controller.store.hasKey(host.id)) }
    // keyStoredInit is what the connect button treats as "a key is needed".
    var keyStoredInit by remember { mutableStateOf(controller.store.hasKey(host.id)) }
    var keyPassword by remember { mutableStateOf("") }
    var keyPath by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ta in en privat SSH-nyckel via SAF (OpenDocument).
    val openKey = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The import runs in the composition's coroutine scope, and importing stays true for
            // its whole duration.
            scope.launch {
                importing = true
                // The finally block clears importing even when importKey throws, so the buttons
                // and fields do not stay disabled. The stored flags change only after a successful
                // import.
                try {
                    controller.store.importKey(ctx, uri, host.id)
                    keyStoredInit = true
                    keyStored = true
                } finally {
                    // Runs on success and on failure alike.
                    importing = false
                }
            }
        }
    }
    // Dismissing is ignored while a key is importing. Connect is enabled only when no import is
    // running and the path field is empty, and then either no key is needed, a passphrase is
    // typed, or a key is stored. Example: right after an import keyStored is true, so the button
    // is enabled even with an empty passphrase.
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
                Text(
                    text = "${host.user}@${host.address}:${host.port}",
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // With a stored key the dialog only confirms it and offers a replacement; the path
                // and passphrase fields are shown only when no key is stored.
                if (keyStored) {
                    // Nyckel redan sparad: bekräfta det, med möjlighet att byta.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Privat nyckel har sparats.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        TextButton(onClick = { openKey.launch(arrayOf("*/*")) }) {
                            Text("Byt privat nyckel…")
                        }
                    }
                } else {
                    // Ingen sparad nyckel: välj en ny och ange lösenfrasen.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The path and passphrase fields are disabled while an import runs.
                        OutlinedTextField(
                            value = keyPath,
                            onValueChange = { keyPath = it },
                            enabled = !importing,
                            label = { Text("Sökväg till privat nyckel") },
                            singleLine = true,
                            textStyle = monoFontStyle(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        TextButton(onClick = { openKey.launch(arrayOf("*/*")) }) {
                            Text("Välj privat nyckel från enheten…")
                        }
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

/**
 * Login dialog used by Norroro: password or SSH-key authentication, with key import, replacement
 * and deletion. The actual import is delegated to onImportKey.
 */
@Composable
private fun LoginDialog(
    host: Host,
    controller: SshSessionController,
    importing: Boolean,
    onImportKey: (Uri, MutableState<Boolean>, MutableState<Boolean>) -> Unit,
    onSave: (String, Boolean, String) -> Unit,
    onCancel: () -> Unit
) {
    var passphrase by remember { mutableStateOf("") }
    var keyText by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Keyed on host.id, so opening the dialog for another host reads that host's key state afresh.
    val hasKeyState = remember(host.id) { mutableStateOf(controller.store.hasKey(host.id)) }
    var hasKey by hasKeyState
    // Key mode starts on when the host's authMode is "identity" or a key is already stored for it;
    // the switch can change it afterwards.
    val useKeyState = remember(host.id) { mutableStateOf(host.authMode == "identity" || hasKey) }
    var useKey by useKeyState
    // The state holders themselves are passed on, so the caller's import can update hasKey and
    // useKey in this dialog. A cancelled picker returns null and nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onImportKey(uri, hasKeyState, useKeyState)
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
                    // Turning the switch only changes which input is shown and how the connect
                    // button is enabled; stored keys stay untouched.
                    Switch(checked = useKey, onCheckedChange = { useKey = it })
                    Text("SSH-nyckel", modifier = Modifier.padding(start = 12.dp))
                }
                // Key mode shows the import controls and passphrase field; password mode shows
                // only the password field.
                if (useKey) {
                    Text(
                        if (hasKey) "Privat nyckel sparad krypterat på mobilen."
                        else "Importera en privat nyckel i OpenSSH- eller PEM-format.",
                        fontSize = 13.sp
                    )
                    // Disabled while an import runs, and the label reads "Importerar…" during that
                    // time.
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
                    // Deleting is offered only when a key is stored for this host.
                    if (hasKey) {
                        TextButton(
                            onClick = {
                                // Errors from the key store are reported through the controller
                                try {
                                    // hasKey and the passphrase are reset only after deleteKey
                                    // returns; on an exception the message goes to
                                    // controller.error and the dialog state stays as it was.
                                    controller.store.deleteKey(host.id)
                                    hasKey = false
                                    passphrase = ""
                                } catch (e: Exception) {
                                    controller.error = e.message
                                }
                            }
                        ) { Text("Ta bort nyckel") }
                    }
                    // The passphrase is optional here, and connect does not require it.
                    OutlinedTextField(
                        value = passphrase,
                        onValueChange = { passphrase = it },
                        label = { Text("Nyckellösenfras (valfri)") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                } else {
                    // This field's value, keyText, is what onSave receives as its first argument.
                    OutlinedTextField(
                        value = keyText,
                        onValueChange = { keyText = it },
                        label = { Text("Lösenord") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                }
                // Only the key itself is stored; the password and passphrase states are cleared
                // after every connect press.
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

/**
 * Terminal for one session: a toolbar for disconnect, copying, paste, Codex and the keyboard, then
 * the status line, the terminal view and a row of special keys. It is recreated per session number
 * by its caller.
 */
@Composable
private fun TerminalScreen(
    session: SshSession,
    onDisconnect: () -> Unit
) {
    val context = LocalContext.current
    // Holds the view built by AndroidView's factory; it stays null until that first layout, so
    // every use goes through ?. and does nothing before then.
    val terminalState = remember { mutableStateOf<SshTerminalView?>(null) }
    var terminalView by terminalState
    // Non-null while the Codex dialog is open; it selects the NORMAL or YOLO command.
    var codexMode by remember { mutableStateOf<CodexMode?>(null) }
    var bannerNotice by remember { mutableStateOf(false) }
    var copiedFeedback by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // Copies through terminalPlainText under the clip label "Norroro terminal", then switches the
    // copy button's label to "Kopierat ✓".
    fun copyText(text: String) {
        val clipboard = context.getSystemService(
            Context.CLIPBOARD_SERVICE
        ) as ClipboardManager
        // setPrimaryClip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(
            ClipData.newPlainText("Norroro terminal", terminalPlainText(text))
        )
        copiedFeedback = true
    }

    // Visas när inget Codex-svar hittades; erbjuder att kopiera den synliga terminalen i stället.
    if (bannerNotice) {
        // Offered when no Codex answer was found; its confirm action copies the visible terminal
        // text instead and closes the notice.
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

    // The toolbar and key row scroll sideways, so all buttons stay reachable on narrow screens.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Disconnect is passed in by Norroro, which calls session.disconnect().
            TextButton(onClick = onDisconnect) {
                Text("Koppla från")
            }
            // The Box anchors the dropdown menu to the copy button.
            Box {
                OutlinedButton(onClick = { menuOpen = true }) {
                    Text(if (copiedFeedback) "Kopierat ✓" else "Kopiera terminal")
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false }
                ) {
                    // If latest() returns text, copyText returns Unit, which is non-null, so the
                    // run branch is skipped. Only a null answer opens the notice dialog.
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
                    // Copies the emulator's full transcript rather than only the rows now visible.
                    DropdownMenuItem(
                        text = { Text("Kopiera hela historiken") },
                        onClick = {
                            menuOpen = false
                            copyText(session.emulator.screen.transcriptText)
                        }
                    )
                }
            }
            // Nothing is sent when clipboardText returns null.
            TextButton(
                onClick = {
                    clipboardText(context)?.let { session.paste(it) }
                }
            ) {
                Text("Klistra in")
            }
            // Both buttons only open the confirmation dialog; nothing is sent until its connect
            // button is pressed.
            TextButton(onClick = { codexMode = CodexMode.NORMAL }) { Text("Codex") }
            TextButton(onClick = { codexMode = CodexMode.YOLO }) { Text("YOLO") }
            // Asks the terminal view to show the soft keyboard; before the view exists the press
            // does nothing.
            TextButton(onClick = { terminalView?.keyboard() }) { Text("Tangentbord") }
        }

        // The session's status text is shown above the terminal.
        Text(session.status, Modifier.padding(horizontal = 16.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The factory runs once for this node and stores the view for the toolbar buttons. The
        // bare read of session.revision makes the update block depend on that value, so a new
        // revision re-runs update and invalidate() redraws the view; @Suppress silences the
        // warning for the otherwise unused expression.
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

        // Key row for keys that soft keyboards usually lack: Esc, Tab and the four arrows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Arrow keys map to a single letter and get their escape prefix at press time. Esc is
            // also one character but is not in "ABCD", so it is sent unchanged. Example: ↑ sends
            // ESC [ A normally and ESC O A when the emulator is in cursor-keys application mode.
            listOf("Esc" to "\u001B", "Tab" to "\t", "↑" to "A", "↓" to "B", "←" to "D", "→" to "C")
                .forEach { (label, key) ->
                    TextButton(
                        onClick = {
                            // Piltangenter skickas som ESC O eller ESC [ beroende på markörtangentläget.
                            val payload = if (key.length == 1 && key[0] in "ABCD") {
                                // The mode is read on each press, so a program that switches modes
                                // mid-session gets the right sequence.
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

    // Codex dialog: the help text for the chosen mode, a button that runs the command, and buttons
    // that close the dialog.
    codexMode?.let { mode ->
        AlertDialog(
            onDismissRequest = { codexMode = null },
            title = { Text(mode.label) },
            text = { TerminalHelpColumn(mode) },
            confirmButton = {
                TerminalConnectButton(session, mode, { codexMode = it }, terminalState)
                TextButton(onClick = { codexMode = null }) { Text("Stäng") }
            },
            dismissButton = { TerminalClearButton { codexMode = it } }
        )
    }
}

// Help text and buttons of the Codex dialog on the terminal screen, plus small state
// setters used by the host, session, editor, login and terminal screens.

@Composable
private fun TerminalHelpColumn(mode: CodexMode) {
    // Help text that is the same for both modes, followed by the exact command that will be sent.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Kommandot skickas till den aktiva terminalen. Kör det när du står vid skalets kommandoprompt. Codex måste finnas installerat på maskinen.")
        Spacer(Modifier.height(12.dp))
        Text(mode.command, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        // Only the YOLO mode adds the notice that Codex may run commands without approvals or a
        // sandbox.
        if (mode == CodexMode.YOLO) {
            Spacer(Modifier.height(12.dp))
            Text("Detta ger Codex möjlighet att köra kommandon utan godkännanden eller sandbox på maskinen.")
        }
    }
}

/**
 * Sends the mode's command with a trailing carriage return, which works like pressing Enter, then
 * closes the dialog and reopens the keyboard.
 */
@Composable
private fun TerminalConnectButton(
    session: SshSession,
    mode: CodexMode,
    setMode: (CodexMode?) -> Unit,
    terminalState: MutableState<SshTerminalView?>
) {
    // Disabled while the session is not connected, so the command cannot be sent to a session that
    // is not connected.
    TextButton(
        onClick = {
            session.send("${mode.command}\r")
            setMode(null)
            terminalState.value?.keyboard()
        },
        enabled = session.connected,
        content = { Text("Anslut") }
    )
}

/**
 * Closes the Codex dialog without sending anything.
 */
@Composable
private fun TerminalClearButton(setMode: (CodexMode?) -> Unit) {
    TextButton(
        onClick = { setMode(null) },
        content = { Text("Rensa") }
    )
}

/**
 * Each setter below writes its argument into the given state holder. This setHost overload takes a
 * MutableState<Host> and the one further down takes a MutableState<String>; Kotlin chooses between
 * them by argument types.
 */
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
 * Null is accepted, so the stored view reference can also be cleared.
 */
private fun setTerminalView(state: MutableState<SshTerminalView?>, view: SshTerminalView?) { state.value = view }

private fun setTerminalMode(state: MutableState<CodexMode?>, mode: CodexMode?) { state.value = mode }

/**
 * The add-tab button in SessionTabs calls this; what appears next depends on
 * controller.showMachines.
 */
private fun addSessionTab(controller: SshSessionController) = controller.showMachines()

// Editor field state, read and written by HostEditorFields and HostEditorSaveButton.
private fun nameValue(state: MutableState<String>) = state.value
/**
 * Plain getters and setters over the editor's field states; they add no checks of their own.
 */
private fun setName(state: MutableState<String>, name: String) { state.value = name }
private fun hostValue(state: MutableState<String>) = state.value
private fun setHost(state: MutableState<String>, host: String) { state.value = host }
private fun portValue(state: MutableState<String>) = state.value
private fun setPort(state: MutableState<String>, port: String) { state.value = port }
private fun userValue(state: MutableState<String>) = state.value
private fun setUser(state: MutableState<String>, user: String) { state.value = user }
private fun errorValue(state: MutableState<String?>) = state.value
private fun setError(state: MutableState<String?>, error: String?) { state.value = error }

/** The host editors' checks, run in order; null when the fields can be saved. */
private fun hostValidation(name: String, host: String, port: String, user: String): String? = when {
    // Checks run top to bottom and the first failure wins. Example: blank address and port "x"
    // give only the address message. Any text that parses as an Int passes the port check, for
    // example "2222", while "22a" fails.
    name.isBlank() -> "Namn måste fyllas i."
    host.isBlank() -> "Adress måste fyllas i."
    port.toIntOrNull() == null -> "Port måste vara ett nummer."
    else -> null
}
