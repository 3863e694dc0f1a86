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
import androidx.core.content.ContextCompat

@Composable
fun Norroro(controller: SshSessionController) {
    var editorHost by remember { mutableStateOf<Host?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var loginHost by remember { mutableStateOf<Host?>(null) }
    var dialogHost by remember { mutableStateOf<Host?>(null) }
    var selectedSession by remember { mutableStateOf<SshSession?>(null) }
    val context = LocalContext.current
    var permissionResult by remember { mutableStateOf<Boolean?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionResult = granted
    }
    val session = controller.activeSession
    // Back is handled only while a terminal is shown or a host is selected; otherwise the system
    // back closes the activity. While a connection is still being set up, back disconnects the
    // active session instead of clearing the selection.
    BackHandler(enabled = session != null || controller.selected != null) {
        if (controller.isConnecting) session?.disconnect() else controller.select(null)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0E1F27), Color(0xFF090F17), Color(0xFF090F17))))
            .safeDrawingPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tabs are shown above both the host list and the terminal whenever any session exists.
        // Tapping a tab only records it, which opens the close dialog below.
        if (controller.sessions.isNotEmpty()) SessionTabs(controller) { selectedSession = it }
        if (session == null) {
            Column(modifier = Modifier.padding(24.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = RoundedCornerShape(14.dp), color = androidx.compose.ui.graphics.Color(0xFF142430), border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color(0xFF2C414D))) { Text("›", color = androidx.compose.ui.graphics.Color(0xFF8BE9FD), fontSize = 28.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 11.dp)) }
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
            if (controller.hosts.isEmpty()) {
                // The weight lets the empty state fill the space between header and footer, which
                // keeps the footer text at the bottom.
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
                // Hosts are keyed by id so that list items keep their state across edits and
                // reorders. Ids must be unique or LazyColumn throws.
                items(controller.hosts, key = { it.id }) { h ->
                    HostCard(h, onClick = { loginHost = h }, onLongClick = { dialogHost = h }, onEdit = { editorHost = h })
                }
            }
            Text("SSH · Lokalt sparat · Norroro 1.1", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        } else key(session.sessionNumber) { TerminalScreen(session) { loginHost = session.host } }
    }
    // The same editor serves both cases: a null editorHost with showEditor set opens it for a new
    // host. Both flags are cleared on dismiss and on save so the editor cannot reopen with a stale
    // host.
    if (showEditor || editorHost != null) HostEditor(editorHost, { showEditor = false; editorHost = null }) { host ->
        controller.saveHost(host); showEditor = false; editorHost = null
    }
    loginHost?.let { h ->
        LoginDialog(controller, h, { loginHost = null }) { user, keep, password ->
            if (permissionResult == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            // The connection starts right after the permission request is launched, without
            // waiting for the answer, so a denied permission does not block logging in. The login
            // dialog closes only from the callback passed here.
            controller.connect(h, user, keep, password) { loginHost = null }
        }
    }
    // A long press asks for confirmation and then connects with the host's stored settings,
    // skipping the login dialog.
    dialogHost?.let { h ->
        AlertDialog({ dialogHost = null }, title = { Text(h.label) }, text = { Text("Anslut till den här maskinen?") },
            confirmButton = { Button({ controller.connect(h); dialogHost = null }) { Text("Anslut") } },
            dismissButton = { TextButton({ dialogHost = null }) { Text("Avbryt") } })
    }
    selectedSession?.let { active ->
        AlertDialog({ selectedSession = null }, title = { Text(active.host.label) }, text = { Text("Stäng denna terminal?") }, confirmButton = { TextButton({ controller.closeSession(active); selectedSession = null }) { Text("Stäng") } }, dismissButton = { TextButton({ selectedSession = null }) { Text("Avbryt") } })
    }
    // Dismissing the unknown-key dialog counts as a rejection, so the host key question never
    // stays unanswered.
    controller.hostQuestion?.let { q ->
        AlertDialog({ controller.rejectHostKey() }, confirmButton = { TextButton({ controller.acceptHostKey() }) { Text("Acceptera") } }, dismissButton = { TextButton({ controller.rejectHostKey() }) { Text("Avbryt") } }, title = { Text("Okänd nyckel") }, text = { Text(q.message) })
    }
    // Dismissing the error outside the dialog is the same as pressing OK; either way the
    // controller clears the error.
    controller.error?.let { error -> AlertDialog({ controller.dismissError() }, title = { Text("Kunde inte ansluta") }, text = { Text(error) }, confirmButton = { TextButton({ controller.dismissError() }) { Text("OK") } }) }
}

private val Mint = norroroMint
