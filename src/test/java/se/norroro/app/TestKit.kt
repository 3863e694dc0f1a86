package se.norroro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.view.children
import com.termux.view.SshTerminalView
import org.robolectric.Shadows.shadowOf
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.security.KeyPairGenerator
import java.io.StringWriter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.session.helpers.AbstractConnectionService
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory

/**
 * A real SSH server for the tests: Apache MINA SSHD on 127.0.0.1 with the password "hemligt" for
 * anna, one authorized key, and /bin/sh on a real PTY (script), sized from the PTY request.
 */
class TestServer : AutoCloseable {
    /**
     * A new RSA key for each server. keyPem() exports the private half, and the public-key login
     * accepts only the public half.
     */
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        // Port 0 lets the system pick a free port. Read the chosen one back through port.
        port = 0
        // A freshly generated host key, not yet known to the app, so a login can meet the
        // unknown-key prompt.
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPasswordAuthenticator { user, password, _ -> user == "anna" && password == "hemligt" }
        setPublickeyAuthenticator { user, key, _ -> user == "anna" && KeyUtils.compareKeys(key, keyPair.public) }
        // script gives /bin/sh a real PTY: -q quiet, -f flush at once, -c command, typescript to
        // /dev/null. stty sizes the PTY from the COLUMNS and LINES set by the PTY request. The
        // dollars are escaped so the shell expands them, not Kotlin. PS1='$ ' is the prompt the
        // tests wait for.
        shellFactory = ProcessShellFactory(
            "sh", "/usr/bin/script", "-qfc", "stty cols \$COLUMNS rows \$LINES; PS1='$ ' exec /bin/sh -i", "/dev/null",
        )
        start()
    }
    val port get() = server.port

    /** The authorized private key as PEM text, encrypted when a passphrase is given. */
    fun keyPem(passphrase: String? = null) = StringWriter().also { w ->
        JcaPEMWriter(w).use { it.writeObject(keyPair.private, passphrase?.let { p -> JcePEMEncryptorBuilder("AES-128-CBC").build(p.toCharArray()) }) }
    }.toString()

    /** The PTY size the server was last told, as "rows columns". */
    fun ptySize() = server.activeSessions.flatMap { it.getService(AbstractConnectionService::class.java).channels }
        .filterIsInstance<ChannelSession>().last().environment.env.let { "${it["LINES"]} ${it["COLUMNS"]}" }

    override fun close() = server.stop(true)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 20_000) =
    waitUntil(timeout) { exists(text, substring) }

/**
 * The provider is keyed on the activity, so this is the same model the activity uses.
 */
fun AndroidComposeTestRule<*, MainActivity>.controller() = ViewModelProvider(activity)[NorroroModel::class.java].session

/** A node in a dialog's window, where the same text may also stand on the screen behind it. */
fun ComposeTestRule.inDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))

/**
 * Only nodes that take text input are matched, so a label elsewhere on screen is not picked.
 */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/** Adds a machine through the editor, as a user does from the machine list. */
fun ComposeTestRule.addHost(port: Int, name: String = "web") {
    onNodeWithText("Ny +").performClick()
    field("Namn").performTextInput(name)
    field("Adress").performTextInput("127.0.0.1")
    // Cleared first so the typed port replaces whatever the field already holds.
    field("Port").performTextClearance()
    field("Port").performTextInput("$port")
    field("Användarnamn").performTextInput("anna")
    onNodeWithText("Spara").performClick()
    waitForIdle()
}

/** Logs in to the card "web" with a password. */
fun ComposeTestRule.passwordLogin(password: String = "hemligt") {
    onNodeWithText("anna@127.0.0.1", substring = true).performClick()
    field("Lösenord").performTextInput(password)
    onNodeWithText("Anslut").performClick()
}

/** Accepts the server key when it is asked for, and waits for the session to connect. */
fun ComposeTestRule.acceptAndWait(session: Int = 1) {
    // Either the key prompt or the connected state may come first.
    waitUntil(20_000) { exists("Okänd nyckel") || exists("Ansluten · session $session") }
    if (exists("Okänd nyckel")) onNodeWithText("Acceptera").performClick()
    waitForText("Ansluten · session $session")
}

/**
 * The key prompt must appear, and after it is accepted the connection must fail.
 */
fun ComposeTestRule.acceptAndWaitForError() {
    waitForText("Okänd nyckel")
    onNodeWithText("Acceptera").performClick()
    waitForText("Kunde inte ansluta")
}

/**
 * Counts matches instead of asserting, so zero nodes gives false rather than an error.
 */
fun ComposeTestRule.exists(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, MainActivity>.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** The active session's history, scrolled-off rows included. */
fun AndroidComposeTestRule<*, MainActivity>.history() = controller().activeSession!!.emulator.screen.transcriptText

/** The window's terminal view. */
fun AndroidComposeTestRule<*, MainActivity>.terminalView() = generateSequence(listOf<View>(activity.window.decorView)) { level ->
    level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.ifEmpty { null }
}.flatten().filterIsInstance<SshTerminalView>().first()

/** Types into the view as the keyboard does: text through its input connection, Enter as a key. */
fun AndroidComposeTestRule<*, MainActivity>.type(text: String) = runOnUiThread {
    // Example: "echo hej\r" splits into "echo hej" and "". The text is committed, Enter is sent as
    // a key-down only, and the empty tail sends nothing.
    text.split('\r').forEachIndexed { i, part ->
        if (i > 0) terminalView().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        if (part.isNotEmpty()) terminalView().onCreateInputConnection(EditorInfo()).commitText(part, 1)
    }
}

/** Taps [button] and answers the document picker it opens with a file holding [content]. */
fun AndroidComposeTestRule<*, MainActivity>.pickFile(button: String, content: ByteArray) {
    val file = File.createTempFile("nyckel", null).apply { writeBytes(content) }
    onNodeWithText(button).performClick()
    val picker = shadowOf(activity).nextStartedActivityForResult
    // Answers the very intent the app started, so the result reaches its launcher.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}

/** Draws the screen and its dialogs into a PNG, as the window manager would stack them. */
fun ComposeTestRule.screenshot(file: File) {
    // One root per window. The first is taken as the screen and sets the bitmap size.
    val views = onAllNodes(isRoot()).fetchSemanticsNodes().map { (it.root as ViewRootForTest).view.rootView }
    val screen = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(screen)
    views.forEachIndexed { i, v ->
        if (i > 0) canvas.drawColor(0x99000000.toInt())
        // save and restore keep one dialog's centring translation from carrying over to the next.
        canvas.save()
        // Centred: a 600-wide dialog on a 1080-wide screen starts at x = 240.
        if (i > 0) canvas.translate((screen.width - v.width) / 2f, (screen.height - v.height) / 2f)
        v.draw(canvas)
        canvas.restore()
    }
    file.parentFile?.mkdirs()
    file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: ${file.absolutePath}")
}

/**
 * Each test gets a new Application, but the JVM keeps AndroidViewModelFactory's static instance,
 * which would hand NorroroModel an earlier test's Application: drop it first.
 */
fun freshApp(rule: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        // Nulls every static field of the factory's own type. Because this is the outer rule,
        // before() runs ahead of the activity rule.
        ViewModelProvider.AndroidViewModelFactory::class.java.declaredFields
            .filter { it.type == ViewModelProvider.AndroidViewModelFactory::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
    }
}).around(rule)
