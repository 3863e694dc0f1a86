package se.norroro.app

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.password.PasswordUtils

/**
 * One SSH session: connect + authenticate, start a PTY shell, and pump bytes both
 * ways.
 *
 * Threading: everything SSH runs on [Dispatchers.IO]; the [output] callback is
 * delivered on Main. [send]/[resize] are safe to call from Main — they
 * enqueue / launch and never block.
 */
class SshConnection(private val scope: CoroutineScope) {

    @Volatile private var client: SSHClient? = null
    @Volatile private var shell: Session.Shell? = null
    private val writes = Channel<ByteArray>(Channel.UNLIMITED)
    private var writer: Job? = null

    /**
     * Connects and runs the read loop to completion (when the shell closes or the
     * scope is cancelled). [verify] gates host-key trust given the SHA256 fingerprint.
     * [key] is PEM text for key auth, or null for password auth with [password].
     */
    suspend fun connect(
        host: Host,
        password: String,
        key: String?,
        passphrase: String,
        verify: (fingerprint: String) -> Boolean,
        output: (ByteArray) -> Unit,
    ) = withContext(Dispatchers.IO) {
        try {
            val config = DefaultConfig().apply {
                keepAliveProvider = KeepAliveProvider.KEEP_ALIVE
            }
            val ssh = SSHClient(config).also { client = it }
            ssh.connectTimeout = 15_000
            ssh.timeout = 30_000

            ssh.addHostKeyVerifier(object : HostKeyVerifier {
                override fun verify(hostname: String, port: Int, publicKey: PublicKey): Boolean {
                    // Same form as OpenSSH's fingerprint: SHA-256 of the wire-encoded key,
                    // unpadded Base64, prefixed "SHA256:"; a 32-byte digest gives 43 characters.
                    val fp = "SHA256:" + Base64.getEncoder().withoutPadding()
                        .encodeToString(
                            MessageDigest.getInstance("SHA-256")
                                .digest(Buffer.PlainBuffer().putPublicKey(publicKey).compactData)
                        )
                    return verify(fp)
                }
                // No known algorithms are offered, so negotiation isn't steered toward a stored
                // key type; trust rests only on [verify].
                override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
                    emptyList()
            })

            ssh.connect(host.address, host.port)
            // Keep the link alive and detect half-open connections: OS-level TCP
            // keepalive plus an SSH keepalive request every 15s. The socket read
            // timeout is infinite so a long idle stretch at the prompt isn't
            // mistaken for a dead connection.
            ssh.socket.soTimeout = 0
            ssh.socket.keepAlive = true
            // Bail out before authenticating if the caller was cancelled during the connect.
            ensureActive()

            if (key == null) {
                ssh.authPassword(host.user, password)
            } else {
                val pw = PasswordUtils.createOneOff(passphrase.toCharArray())
                ssh.authPublickey(host.user, ssh.loadKeys(key, null, pw))
            }
            // Interval in seconds; set after auth because the connection layer is only in use from
            // here on.
            ssh.connection.keepAlive.keepAliveInterval = 15

            val session = ssh.startSession()
            // Allocate the PTY at the grid currently in effect and apply it again once
            // the shell is up; [resize] keeps it in sync afterwards.
            session.allocatePTY("xterm-256color", columns, rows, 0, 0, emptyMap())
            shell = session.startShell()
            // Re-applies the grid in case [resize] changed it while the shell was starting, since
            // that call found no shell to update.
            shell!!.changeWindowDimensions(columns, rows, 0, 0)

            // Serialize all writes to the remote stdin on one coroutine.
            writer = scope.launch(Dispatchers.IO) {
                try {
                    for (chunk in writes) {
                        shell?.outputStream?.write(chunk)
                        shell?.outputStream?.flush()
                    }
                } catch (e: Exception) {
                    // Closing the client ends the read loop below with an error or EOF, so a
                    // failed write tears the whole session down.
                    ssh.close()
                }
            }

            // Fires before the first read, so the caller sees ready ahead of any output.
            withContext(Dispatchers.Main) { onReady?.invoke() }

            val buf = ByteArray(32 * 1024)
            while (isActive) {
                // Blocks until data arrives; -1 means the remote side closed the shell.
                val n = shell!!.inputStream.read(buf)
                if (n < 0) break
                // Copy because buf is reused on the next read while Main may still hold the chunk.
                val chunk = buf.copyOf(n)
                withContext(Dispatchers.Main) { output(chunk) }
            }
        } finally {
            // Runs on normal return, on exception and on cancellation alike, so the client and
            // writer are always torn down once the read loop ends.
            close()
        }
    }

    /** Submit a keystroke / paste to the remote shell. Non-blocking, order-preserving. */
    fun send(data: String) {
        // Unlimited capacity means this never suspends; after [close] the send fails and the bytes
        // are dropped.
        writes.trySend(data.toByteArray(Charsets.UTF_8))
    }

    /** Called the moment the shell is live, on the main thread (before any output). */
    var onReady: (() -> Unit)? = null

    /**
     * The grid that matches what's currently on screen. The PTY is allocated at these
     * dimensions and kept in sync through [resize].
     */
    @Volatile private var columns: Int = 80
    @Volatile private var rows: Int = 24

    /** Update the remote window size. Safe to call repeatedly. */
    fun resize(cols: Int, lines: Int) {
        // Stored even with no shell yet, so a later [connect] allocates the PTY at the newest
        // size.
        columns = cols
        rows = lines
        scope.launch(Dispatchers.IO) {
            try {
                shell?.changeWindowDimensions(cols, lines, 0, 0)
            } catch (_: Exception) {
            }
        }
    }

    fun close() {
        // Closing the channel ends the writer's loop; cancel covers a writer blocked in write.
        writes.close()
        writer?.cancel()
        try {
            client?.close()
        } catch (_: Exception) {
        }
        // Cleared after closing so [send]/[resize] calls racing shutdown find no shell and do
        // nothing.
        shell = null
        client = null
    }
}
