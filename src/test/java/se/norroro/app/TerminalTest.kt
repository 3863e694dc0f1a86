/*
 * Robolectric UI tests of the terminal screen against a real SSH server from TestServer. Before
 * each test a host is added, the user logs in with a password, the host key is accepted and the
 * shell prompt is awaited; the server is closed after. Tests type through the view's input
 * connection, tap Compose buttons by their Swedish labels, then wait on the emulator's transcript,
 * the clipboard or the PTY size the server was given. The freshApp chain wraps the compose rule so
 * the view model gets the current Application.
 */
package se.norroro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalTest {
    /**
     * Not a rule on its own: it runs inside chain, so the static view-model factory is cleared
     * before the activity starts.
     */
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain = freshApp(rule)
    private val server = TestServer()
    /**
     * A getter, so each use reads the session active at that moment; the !! fails the test if none
     * is active.
     */
    private val session get() = rule.controller().activeSession!!
    private val clipboard get() = rule.activity.getSystemService(ClipboardManager::class.java)!!

    @Before
    fun login() {
        rule.addHost(server.port)
        rule.passwordLogin()
        rule.acceptAndWait()
        waitForLine("$")
    }

    @After
    fun stop() = server.close()

    @Test
    fun outputFillsTheView() {
        val emulator = session.emulator
        rule.type("stty size\r")
        // stty prints rows then columns, so the shell's PTY must match the emulator's size.
        waitForLine("${emulator.mRows} ${emulator.mColumns}")
        assertEquals("${emulator.mRows} ${emulator.mColumns}", server.ptySize())
        // Every emulator row shows in the view, so the terminal fills it.
        assertEquals(emulator.mRows, rule.terminalView().visibleText().lines().size)
        val rows = emulator.mRows
        // Halving the view's height must shrink the emulator and send a new PTY size to the
        // server; the wait ends once the server has it.
        rule.runOnUiThread { rule.terminalView().run { layout(left, top, right, top + height / 2) } }
        rule.waitUntil(10_000) { server.ptySize() == "${emulator.mRows} ${emulator.mColumns}" }
        assertTrue(emulator.mRows < rows)
    }

    @Test
    fun typingReachesTheShell() {
        tap("Tangentbord")
        assertTrue(rule.terminalView().isFocused)
        assertTrue(shadowOf(rule.activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        rule.type("echo hej\r")
        waitForLine("hej")
    }

    @Test
    fun keysRowFollowsCursorKeyMode() {
        rule.onNodeWithText("↑").performClick()
        // In normal cursor mode the arrow goes out as ESC [ A, which shows in the history as ^[[A.
        rule.waitUntil(10_000) { rule.history().contains("^[[A") }
        // printf sends ESC [?1h, which turns on application cursor-key mode.
        rule.type("\rprintf '\\033[?1h'\r")
        rule.waitUntil(10_000) { session.emulator.isCursorKeysApplicationMode }
        rule.onNodeWithText("Esc").performClick()
        rule.onNodeWithText("←").performClick()
        // In that mode the left arrow goes out as ESC O D, so after the Esc key the history shows
        // ^[^[OD.
        rule.waitUntil(10_000) { rule.history().contains("^[^[OD") }
    }

    @Test
    fun pasteSendsTheClipboard() {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "echo rad1\necho rad2\n"))
        tap("Klistra in")
        waitForLine("rad1")
        // The paste is echoed, then both lines run: "rad2" stands twice.
        rule.waitUntil(10_000) { rule.history().split("rad2").size == 3 }
        // After a paste the tracker reports no answer.
        assertEquals(null, session.answerTracker.latest(session.emulator))
    }

    @Test
    fun copyMenu() {
        rule.type("echo svar\r")
        waitForLine("svar")
        // The output after the last Enter counts as the answer, here the echo's output.
        copy("Kopiera senaste Codex-svar")
        assertEquals("svar", copied())
        rule.onNodeWithText("Kopierat ✓").assertExists()
        copy("Kopiera synlig terminal")
        assertEquals(terminalPlainText(rule.terminalView().visibleText()), copied())
        rule.type("seq 1 60\r")
        waitForLine("60")
        copy("Kopiera hela historiken")
        assertTrue(copied().lines().containsAll((1..60).map { "$it" }))
        // Esc after the answer makes the tracker unsure, so the copy shows the no-answer message.
        rule.onNodeWithText("Esc").performClick()
        copy("Kopiera senaste Codex-svar")
        rule.onNodeWithText("Inget nytt Codex-svar i historiken.").assertExists()
        // Clearing the clipboard first shows that the copy made from the still-open dialog writes
        // it afresh.
        clipboard.clearPrimaryClip()
        rule.inDialog("Kopiera synlig terminal").performClick()
        assertEquals(terminalPlainText(rule.terminalView().visibleText()), copied())
    }

    @Test
    fun codexDialog() {
        tap("YOLO")
        rule.inDialog("codex --dangerously-bypass-approvals-and-sandbox").assertExists()
        rule.inDialog("Detta ger Codex möjlighet att köra kommandon utan godkännanden eller sandbox på maskinen.").assertExists()
        rule.inDialog("Stäng").performClick()
        tap("Codex")
        rule.inDialog("Codex").assertExists()
        // Rensa closes the dialog without sending codex to the shell.
        rule.inDialog("Rensa").performClick()
        assertFalse(rule.exists("Rensa"))
        assertFalse(rule.history().contains("codex"))
        tap("Codex")
        rule.inDialog("Anslut").performClick()
        // Anslut sends the codex command; the test server has no codex, so sh reports it not
        // found, and focus goes back to the terminal.
        rule.waitUntil(10_000) { rule.history().contains("codex: not found") }
        assertTrue(rule.terminalView().isFocused)
    }

    @Test
    fun disconnectKeepsTheHistory() {
        rule.type("echo kvar\r")
        waitForLine("kvar")
        tap("Koppla från")
        rule.waitForIdle()
        // The session stops, but its emulator and so the screen text stay.
        assertFalse(session.running)
        rule.onNodeWithText("Frånkopplad").assertExists()
        assertTrue(rule.terminalView().visibleText().lines().contains("kvar"))
    }

    /**
     * Lines are compared with trailing spaces trimmed, for up to 10 seconds.
     */
    private fun waitForLine(line: String) = rule.waitUntil(10_000) { rule.history().lines().any { it.trimEnd() == line } }

    private fun copy(item: String) {
        // The menu button reads Kopierat ✓ after a copy, so either label is matched.
        rule.onNode(hasText("Kopiera terminal") or hasText("Kopierat ✓")).performScrollTo().performClick()
        rule.onNodeWithText(item).performClick()
    }

    /** The terminal's button row scrolls sideways: bring the button into view first. */
    private fun tap(button: String) = rule.onNodeWithText(button).performScrollTo().performClick()

    /**
     * Fails with a NullPointerException when the clipboard is empty.
     */
    private fun copied() = clipboard.primaryClip!!.getItemAt(0).text.toString()
}
