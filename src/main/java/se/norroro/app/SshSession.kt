/*
 * Runs one interactive SSH terminal session for a host and exposes its progress as Compose state
 * for the UI. begin launches a coroutine that may load a stored key, connects through
 * SshConnection, publishes hostQuestion when a host key is unknown, and feeds received bytes into
 * the emulator. Keystrokes travel the other way through send and paste, and the emulator's own
 * replies reach the connection through its TerminalOutput. Each callback first checks that
 * connection is still the one it was created for, so output and status from a connection that
 * disconnect has dropped are ignored. begin may run only once per instance.
 */
package se.norroro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalOutput
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SshSession(
    val sessionNumber: Int,
    val host: Host,
    private val store: HostStore,
    private val onStateChanged: () -> Unit
) {
    /**
     * A SupervisorJob keeps one failing child from cancelling the scope, and Main.immediate keeps
     * state writes on the main thread; the session job and the close launched by disconnect both
     * run here.
     */
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    /**
     * Set by begin and never cleared, so a second begin fails its check even after disconnect.
     */
    private var started = false
    var viewportTopRow = 0
    var running by mutableStateOf(false)
        private set
    var status by mutableStateOf("Frånkopplad")
        private set
    var connected by mutableStateOf(false)
        private set
    var hostQuestion by mutableStateOf<HostQuestion?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    /**
     * The emulator is not Compose state, so this counter is bumped on each content, size or colour
     * change to make observers redraw.
     */
    var revision by mutableIntStateOf(0)
        private set

    var terminalFontSize by mutableStateOf(TerminalFontSize.MEDIUM)
    val effort = ""

    val answerTracker = TerminalAnswerTracker()
    private var connection: SshConnection? = null
    /**
     * The emulator starts at 80 columns by 24 rows until resize is called, and 5_000 is its
     * transcript row count; both client objects ignore every callback except colour changes and
     * the cursor style.
     */
    val emulator = TerminalEmulator(
        object : TerminalOutput() {
            override fun write(data: ByteArray, offset: Int, count: Int) {
                // Replies the emulator generates, and pasted text, are decoded as UTF-8 and sent;
                // while no connection exists they are dropped.
                connection?.send(String(data.copyOfRange(offset, offset + count), Charsets.UTF_8))
            }

            override fun titleChanged(oldTitle: String, newTitle: String) = Unit
            override fun onCopyTextToClipboard(text: String) = Unit
            override fun onPasteTextFromClipboard() = Unit
            override fun onBell() = Unit
            override fun onColorsChanged() {
                revision += 1
            }
        },
        80,
        24,
        5_000,
        object : TerminalSessionClient {
            override fun onTextChanged(s: TerminalSession) = Unit
            override fun onTitleChanged(s: TerminalSession) = Unit
            override fun onSessionFinished(s: TerminalSession) = Unit
            override fun onCopyTextToClipboard(s: TerminalSession, text: String) = Unit
            override fun onPasteTextFromClipboard(s: TerminalSession?) = Unit
            override fun onBell(s: TerminalSession) = Unit
            override fun onColorsChanged(s: TerminalSession) = Unit
            override fun onTerminalCursorStateChange(state: Boolean) = Unit
            override fun getTerminalCursorStyle(): Int = TerminalEmulator.TERMINAL_CURSOR_STYLE_BLOCK
            override fun logError(tag: String, message: String) = Unit
            override fun logWarn(tag: String, message: String) = Unit
            override fun logInfo(tag: String, message: String) = Unit
            override fun logDebug(tag: String, message: String) = Unit
            override fun logVerbose(tag: String, message: String) = Unit
            override fun logStackTraceWithMessage(tag: String, message: String, e: Exception) = Unit
            override fun logStackTrace(tag: String, e: Exception) = Unit
        }
    )

    internal fun begin(request: ConnectionRequest) {
        val (host, password, useKey, passphrase) = request
        check(!started) { "En SSH-session får bara startas en gång." }
        started = true
        running = true
        resetSession(emulator)
        answerTracker.reset()
        status = "Ansluter · ny session $sessionNumber…"
        error = null
        connected = false
        // Observers see the cleared screen and the connecting status before any network work
        // starts.
        revision += 1
        onStateChanged()
        val activeConnection = SshConnection(sessionScope)
        connection = activeConnection
        // onReady compares identity so a callback arriving after disconnect cannot mark the
        // session connected again.
        activeConnection.onReady = {
            if (connection === activeConnection) {
                connected = true
                status = "Ansluten · session $sessionNumber"
                onStateChanged()
            }
        }
        // Only the key lookup moves to IO; a missing key throws, lands in the generic catch and
        // becomes the error text.
        job = sessionScope.launch {
            try {
                val privateKey = if (useKey) {
                    withContext(Dispatchers.IO) {
                        store.key(host.id)
                            ?: error("Importera en SSH-nyckel först.")
                    }
                } else {
                    null
                }
                activeConnection.connect(
                    host,
                    password,
                    privateKey,
                    passphrase,
                    verify = { fingerprint ->
                        val trusted = store.pin(host)
                        when {
                            // An unknown host key is only pinned after the user accepts it
                            trusted == null -> runBlocking {
                                // verify blocks its calling thread in runBlocking until the
                                // deferred is completed, either by answerHost or with false by
                                // disconnect.
                                val pendingQuestion = HostQuestion(
                                    host,
                                    fingerprint,
                                    CompletableDeferred()
                                )
                                // The question is published on Main because hostQuestion is
                                // Compose state the UI reads.
                                withContext(Dispatchers.Main) {
                                    hostQuestion = pendingQuestion
                                }
                                try {
                                    val answer = pendingQuestion.answer.await()
                                    if (answer) {
                                        val latest = store.pin(host)
                                        // The pin is reread after the wait, so a different key
                                        // pinned meanwhile aborts the connection instead of being
                                        // overwritten; an equal pin passes.
                                        check(latest == null || latest == fingerprint) {
                                            "Servernyckeln har ändrats under anslutningen."
                                        }
                                        store.pin(host, fingerprint)
                                    }
                                    answer
                                } finally {
                                    // NonCancellable lets this cleanup run even when the await was
                                    // cancelled, and the identity check leaves a newer question in
                                    // place.
                                    withContext(Dispatchers.Main + NonCancellable) {
                                        if (hostQuestion === pendingQuestion) hostQuestion = null
                                    }
                                }
                            }
                            // A matching pin is accepted without asking; any other pin throws, so
                            // connect fails through the exception path.
                            trusted == fingerprint -> true
                            else -> error("Servernyckeln har ändrats. Anslutningen stoppades. Kontrollera servern innan du använder en ny adress eller port.")
                        }
                    },
                    output = { bytes ->
                        if (connection === activeConnection) {
                            // The tracker inspects the emulator after the new bytes are applied,
                            // and the revision bump triggers a redraw.
                            emulator.append(bytes, bytes.size)
                            answerTracker.output(emulator)
                            revision += 1
                        }
                    }
                )
                // connect returning normally means the remote side ended the session.
                if (connection === activeConnection) status = "Sessionen avslutades · historiken är sparad"
            } catch (_: CancellationException) {
            } catch (exception: Exception) {
                // Cancellation is swallowed above so disconnect's status stays; connected
                // separates a drop after onReady from a failure before it.
                if (connection === activeConnection && isActive) {
                    status = if (connected) "Anslutningen bröts · historiken är sparad" else "Anslutningen misslyckades"
                    error = (exception.message ?: "Okänt SSH-fel.") +
                        "\n\nAnslut igen för att öppna en ny terminalsession. Den tidigare sessionen återupptas inte automatiskt."
                }
            } finally {
                // After disconnect the connection is already null and disconnect has reset this
                // state itself, so only the current connection resets it here.
                if (connection === activeConnection) {
                    connection = null
                    connected = false
                    running = false
                    onStateChanged()
                }
            }
        }
    }

    /**
     * Completing the deferred resumes the waiting verify call; a second complete on an already
     * completed deferred has no effect.
     */
    fun answerHost(accept: Boolean) {
        hostQuestion?.answer?.complete(accept)
        hostQuestion = null
    }

    fun send(text: String) {
        if (connected) {
            // The tracker sees each input with the current emulator state before the text is sent.
            answerTracker.input(text, emulator)
            connection?.send(text)
        }
    }

    /**
     * With an empty effort, trim removes the trailing space, so "cmd " becomes "cmd" followed by a
     * carriage return.
     */
    fun startCodex(mode: CodexMode, effort: String) = send("${mode.command} $effort".trim() + "\r")

    fun paste(text: String) {
        if (connected) {
            // Multi-line text is reported to the tracker as a single escape character instead of
            // its content; emulator.paste then delivers the text through the TerminalOutput write.
            if (text.contains('\n') || text.contains('\r')) {
                answerTracker.input("\u001B", emulator)
            } else {
                answerTracker.input(text, emulator)
            }
            emulator.paste(text)
        }
    }

    fun resize(cols: Int, rows: Int) {
        // An unchanged size returns early, so repeated layout passes neither invalidate the
        // tracker nor send resize requests.
        if (cols == emulator.mColumns && rows == emulator.mRows) return
        answerTracker.invalidate()
        emulator.resize(cols, rows)
        revision += 1
        connection?.resize(cols, rows)
    }

    /**
     * Clearing connection first makes every pending callback of the old connection fail its
     * identity check, and close is launched on IO so disconnect returns without waiting for it.
     */
    fun disconnect() {
        if (running) status = "Frånkopplad"
        // Completing with false releases a verify call still waiting for an answer.
        hostQuestion?.answer?.complete(false)
        hostQuestion = null
        job?.cancel()
        job = null
        val activeConnection = connection
        connection = null
        sessionScope.launch(Dispatchers.IO) { activeConnection?.close() }
        connected = false
        running = false
        onStateChanged()
    }

    /**
     * Replaces the status that disconnect sets; nothing happens when no session is running.
     */
    internal fun serviceStopped() {
        if (running) {
            disconnect()
            status = "SSH-tjänsten stoppades · anslut igen för en ny session"
        }
    }
}
