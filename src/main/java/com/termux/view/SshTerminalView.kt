package com.termux.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import se.norroro.app.SshSession

/**
 * Draws an SshSession's terminal screen row by row in a monospace font, sizes the session's
 * emulator (and so the server's PTY) to the view, and sends what is typed into it to the shell.
 */
class SshTerminalView(context: Context, private var session: SshSession?) : View(context) {
    constructor(context: Context) : this(context, null)

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        color = Color.rgb(0xE6, 0xED, 0xF3)
    }
    private val cursorPaint = Paint().apply { color = Color.rgb(0x5E, 0xF2, 0xC1) }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.BLACK)
    }

    fun attachSession(session: SshSession) {
        this.session = session
        fitToView()
        invalidate()
    }

    /** The rows on screen. */
    fun visibleText(): String = session?.emulator?.let { it.screen.getSelectedText(0, 0, it.mColumns, it.mRows - 1) }.orEmpty()

    fun snapshotTranscriptForHistory(): String? = session?.emulator?.screen?.transcriptText

    /** Clears this view's screen only; nothing is sent to the server. */
    fun clearScreen() {
        val clear = "\u001B[H\u001B[2J".toByteArray()
        session?.emulator?.append(clear, clear.size)
        invalidate()
    }

    fun keyboard() {
        requestFocus()
        context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun fitToView() {
        val s = session ?: return
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, s.terminalFontSize.sp.toFloat(), resources.displayMetrics)
        val columns = (width / textPaint.measureText("M")).toInt()
        val rows = (height / textPaint.fontSpacing).toInt()
        if (columns > 0 && rows > 0) s.resize(columns, rows)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = fitToView()

    override fun onDraw(canvas: Canvas) {
        val emulator = session?.emulator ?: return
        val cellWidth = textPaint.measureText("M")
        val lineHeight = textPaint.fontSpacing
        val x = emulator.cursorCol * cellWidth
        val y = emulator.cursorRow * lineHeight
        canvas.drawRect(x, y, x + cellWidth, y + lineHeight, cursorPaint)
        for (row in 0 until emulator.mRows) {
            val text = emulator.screen.getSelectedText(0, row, emulator.mColumns, row)
            canvas.drawText(text, 0f, row * lineHeight - textPaint.ascent(), textPaint)
        }
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                session?.send(text.toString().replace('\n', '\r'))
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) { session?.send("\u007F") }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val text = when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> "\r"
            KeyEvent.KEYCODE_DEL -> "\u007F"
            else -> event.unicodeChar.takeIf { it != 0 }?.let { String(Character.toChars(it)) }
        } ?: return super.onKeyDown(keyCode, event)
        session?.send(text)
        return true
    }
}
