package se.norroro.app

import android.content.ClipboardManager
import android.content.Context
import com.termux.terminal.TerminalEmulator

enum class CodexMode(val label: String, val command: String) {
    NORMAL("Codex", "codex"),
    YOLO("YOLO", "codex --dangerously-bypass-approvals-and-sandbox"),
}

enum class TerminalFontSize(val label: String, val sp: Int) {
    SMALL("Liten text", 11),
    MEDIUM("Normal text", 13),
    LARGE("Stor text", 16),
}

class PreferencesStore(context: Context) {
    private val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun saveTerminalFontSize(size: TerminalFontSize) {
        preferences.edit().putString("terminalFontSize", size.name).apply()
    }
}

/**
 * Finds the latest answer: the rows the server printed after the last command line the user sent
 * with Enter. An ESC from the user, a resize or output that moves the cursor above that line
 * makes the boundary unsure, and then there is no answer until the next Enter.
 */
class TerminalAnswerTracker {
    private var boundaryRow = 0
    private var boundaryScroll = -1L
    private var unsure = false

    fun reset() {
        boundaryScroll = -1L
        unsure = false
    }

    fun invalidate() {
        unsure = true
    }

    fun input(text: String, emulator: TerminalEmulator) {
        if (text.contains('\u001B')) {
            unsure = true
        } else if (text.contains('\r') || text.contains('\n')) {
            boundaryRow = emulator.cursorRow
            boundaryScroll = emulator.scrollCounter
            unsure = false
        }
    }

    fun output(emulator: TerminalEmulator) {
        if (boundaryScroll >= 0 && emulator.cursorRow < row(emulator)) unsure = true
    }

    fun latest(emulator: TerminalEmulator): String? {
        if (boundaryScroll < 0 || unsure) return null
        val first = maxOf(row(emulator) + 1, -emulator.screen.activeTranscriptRows)
        val last = emulator.cursorRow - 1
        if (first > last) return null
        return emulator.screen.getSelectedText(0, first, emulator.mColumns, last).ifBlank { null }
    }

    // The boundary's row now, counted from the top of the screen; negative once it scrolled off.
    private fun row(emulator: TerminalEmulator) = boundaryRow - (emulator.scrollCounter - boundaryScroll).toInt()
}

/** Terminal text as it goes to the clipboard: no trailing spaces on a row, no empty rows at the end. */
fun terminalPlainText(text: String) = text.lines().joinToString("\n") { it.trimEnd() }.trimEnd('\n')

fun clipboardText(context: Context): String? =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()

fun resetSession(emulator: TerminalEmulator) = emulator.reset()
