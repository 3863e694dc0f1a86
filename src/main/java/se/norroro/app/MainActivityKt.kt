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

@Composable
private fun deleteHostMessage(host: Host) = Text("Ta bort ${host.name}?")

private fun clearSession(pendingCloseHost: MutableState<SshSession?>) {
    pendingCloseHost.value = null
}

@Composable
private fun closeSessionButton(
    controller: SshSessionController,
    pendingCloseHost: MutableState<SshSession?>,
    host: SshSession,
) = TextButton({
    // The pending session is cleared before closing, so the confirmation dialog disappears even if
    // close fails.
    clearSession(pendingCloseHost)
    controller.close(host)
}) { Text("Stäng") }

@Composable
private fun dismissCloseButton(pendingCloseHost: MutableState<SshSession?>) =
    TextButton({
        clearSession(pendingCloseHost)
    }) { Text("Avbryt") }

@Composable
private fun closeSessionMessage(host: SshSession) = Text("Stäng ${host.host.name}?")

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
    // The held action runs whether or not the permission was granted, so a denied request still
    // connects; granted is not read here.
    readAction(pendingNotificationAction)?.let { it() }
    // Cleared after running so a later permission result cannot repeat the same connection.
    pendingNotificationAction.value = null
}

fun showOrSelectSession(
    session: SshSession?,
    controller: SshSessionController,
) {
    // With a session, the machine list is shown; with none, the current selection in the
    // controller is selected again, and nothing happens if there is none.
    if (session != null) controller.showMachines() else controller.selected?.let { controller.select(it) }
}

fun selectSession(
    selectedSession: MutableState<SshSession?>,
    session: SshSession,
) {
    selectedSession.value = session
}

fun setFlagOnA(state: MutableState<Boolean>) {
    setFlag(state, true)
}

fun setFlagOnB(state: MutableState<Boolean>) {
    setFlag(state, true)
}

fun LazyListScope.hostList(
    controller: SshSessionController,
    selectedIds: MutableState<Host?>,
    editing: MutableState<Boolean>,
    editedHost: MutableState<Host?>,
) = items(controller.hosts, { host -> host.id }) { host ->
    HostRow(host, selectedIds, editing, editedHost)
}

fun editHostOf(
    host: SshSession,
    editedHost: MutableState<Host?>,
) {
    editedHost.value = host.host
}

fun dismissEditor(
    editing: MutableState<Boolean>,
    editedHost: MutableState<Host?>,
) {
    // Both the editing flag and the edited host are reset, so the next editor opens empty.
    setFlag(editing, false)
    editedHost.value = null
}

fun saveHost(
    controller: SshSessionController,
    editing: MutableState<Boolean>,
    editedHost: MutableState<Host?>,
    it: Host,
) {
    // The editor closes only after save returns; if save throws, the editor stays open.
    controller.save(it)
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
    // The host is deleted first and the pending delete cleared afterwards, which dismisses the
    // confirmation dialog.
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
    selectedIds: MutableState<Host?>,
    controller: SshSessionController,
    host: Host,
    pendingNotificationAction: MutableState<(() -> Unit)?>,
    password: String,
    savePassword: Boolean,
    phrase: String,
) {
    // The selected host is cleared before connecting, so the dialog bound to it closes whether the
    // connection starts now or after the permission result.
    clearHost(selectedIds)
    // Wrapped in a lambda so the same credentials can be kept in pendingNotificationAction until
    // the permission result arrives.
    val connect: () -> Unit = { controller.connect(host, password, savePassword, phrase) }
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
    ) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions or when already granted, the connection starts at once.
        pendingNotificationAction.value = connect
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        connect()
    }
}
