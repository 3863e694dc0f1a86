/*
 * Feeds a 40-column, 4-row TerminalEmulator with fake server output and Enter key input, and
 * checks what TerminalAnswerTracker reports as the latest answer. Each server call appends the
 * bytes and then tells the tracker, so the tracker always sees the screen after the change. The
 * command helper echoes a prompt line, sends Enter, then the newline, as a shell would.
 */
package se.norroro.app

import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalOutput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TerminalAnswerTrackerTest {
    /**
     * The output callbacks do nothing: the tests only need the emulator's screen, with 100
     * transcript rows kept.
     */
    private val emulator = TerminalEmulator(object : TerminalOutput() {
        override fun write(data: ByteArray, offset: Int, count: Int) = Unit
        override fun titleChanged(oldTitle: String, newTitle: String) = Unit
        override fun onCopyTextToClipboard(text: String) = Unit
        override fun onPasteTextFromClipboard() = Unit
        override fun onBell() = Unit
        override fun onColorsChanged() = Unit
    }, 40, 4, 100, null)
    private val tracker = TerminalAnswerTracker()

    private fun server(text: String) {
        val bytes = text.toByteArray()
        emulator.append(bytes, bytes.size)
        tracker.output(emulator)
    }

    private fun command(line: String) {
        server("$ $line")
        tracker.input("\r", emulator)
        server("\r\n")
    }

    @Test
    fun answerIsWhatFollowsTheLastEnter() {
        assertNull(tracker.latest(emulator))
        command("seq 3")
        server("1\r\n2\r\n3\r\n$ ")
        assertEquals("1\n2\n3", tracker.latest(emulator))
        command("seq 6")
        // Six lines plus a prompt overflow the 4-row screen, so the full answer can only be read
        // with the transcript included.
        server((1..6).joinToString("") { "$it\r\n" } + "$ ")
        assertEquals((1..6).joinToString("\n"), tracker.latest(emulator))
    }

    @Test
    fun boundaryTurnsUnsure() {
        command("codex")
        server("svar\r\n")
        // An arrow key (ESC [ A) sent after the answer makes the answer unknown, as do invalidate
        // and a screen clear (ESC [H ESC [2J) below.
        tracker.input("\u001B[A", emulator)
        assertNull(tracker.latest(emulator))
        command("codex")
        server("svar\r\n")
        tracker.invalidate()
        assertNull(tracker.latest(emulator))
        command("codex")
        server("svar\r\n\u001B[H\u001B[2Jny bild\r\n")
        assertNull(tracker.latest(emulator))
        // A plain command and answer afterwards gives a result again, so the unsure state does not
        // last.
        command("codex")
        server("svar\r\n")
        assertEquals("svar", tracker.latest(emulator))
    }
}
