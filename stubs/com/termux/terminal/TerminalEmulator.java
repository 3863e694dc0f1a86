// Stand-in for Termux's terminal-emulator library (not served by any registry here): a small
// working replacement of the members this project calls, written from those calls.
// TerminalEmulator: parses the bytes from the server (UTF-8 text, C0 controls, ESC, CSI, OSC and
// DCS/APC strings) into a TerminalBuffer; colours and other attributes are ignored.
package com.termux.terminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class TerminalEmulator {
    public static final int TERMINAL_CURSOR_STYLE_BLOCK = 0;

    private static final int GROUND = 0, ESC = 1, ESC_FINAL = 2, CSI = 3, OSC = 4, STRING = 5;
    private static final int MAX_OSC_BYTES = 8192;

    /** Current size in cells. */
    public int mColumns, mRows;

    private final TerminalOutput output;
    private final TerminalSessionClient client; // stored only, nothing here needs it
    private final int transcriptRows;
    private TerminalBuffer main, alt, screen;
    private int cursorRow, cursorCol, scrollTop, scrollBottom;
    private boolean aboutToWrap, autowrap, cursorKeysApplication, bracketedPaste;
    private boolean cursorVisible; // DECTCEM, stored only
    /** Saved cursor: row and column for the main screen, then for the alternate screen. */
    private final int[] saved = new int[4];
    private long scrollCounter;
    private String title = "";

    // Parser state, kept across append calls.
    private int state, utf8Code, utf8Left, argIndex, prefix;
    private boolean intermediate;
    private final int[] args = new int[16];
    private final ByteArrayOutputStream oscBytes = new ByteArrayOutputStream();

    public TerminalEmulator(TerminalOutput output, int columns, int rows, int transcriptRows,
                            TerminalSessionClient client) {
        this.output = output;
        this.client = client;
        this.transcriptRows = transcriptRows;
        mColumns = columns;
        mRows = rows;
        reset();
    }

    /** Feeds bytes received from the server. */
    public void append(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) process(buffer[i] & 0xff);
    }

    /** Sends a user paste to the server, with line ends as CR and bracketed if the server asked. */
    public void paste(String text) {
        // Termux first strips ESC and C1 control characters from pasted text; this stub sends them
        // on unchanged and only turns line ends into CR.
        String data = text.replace("\r\n", "\r").replace('\n', '\r');
        write(bracketedPaste ? "\033[200~" + data + "\033[201~" : data);
    }

    public void resize(int columns, int rows) {
        // Termux throws IllegalArgumentException for fewer than 2 columns or rows; this stub
        // clamps each to at least 1.
        columns = Math.max(1, columns);
        rows = Math.max(1, rows);
        // Rows that no longer fit above the cursor go to the transcript; for the inactive main
        // screen its saved cursor decides.
        int mainShift = Math.max(0, (screen == main ? cursorRow : saved[0]) + 1 - rows);
        int altShift = screen == alt ? Math.max(0, cursorRow + 1 - rows) : 0;
        // Rows are cut or padded to the new width here, whereas Termux reflows wrapped lines when
        // the width changes.
        main.resize(columns, rows, mainShift);
        alt.resize(columns, rows, altShift);
        scrollCounter += mainShift;
        if (screen == main) {
            cursorRow -= mainShift;
        } else {
            cursorRow -= altShift;
            saved[0] -= mainShift;
        }
        mColumns = columns;
        mRows = rows;
        scrollTop = 0;
        scrollBottom = rows;
        setCursor(cursorRow, cursorCol);
    }

    /** Back to the initial state: modes off, cursor home, screen and transcript cleared. */
    public void reset() {
        main = new TerminalBuffer(mColumns, mRows, transcriptRows);
        alt = new TerminalBuffer(mColumns, mRows, 0);
        screen = main;
        cursorRow = cursorCol = scrollTop = 0;
        scrollBottom = mRows;
        aboutToWrap = cursorKeysApplication = bracketedPaste = false;
        autowrap = cursorVisible = true;
        Arrays.fill(saved, 0);
        scrollCounter = 0;
        state = GROUND;
        utf8Left = 0;
    }

    public boolean isCursorKeysApplicationMode() { return cursorKeysApplication; }

    public TerminalBuffer getScreen() { return screen; }

    public int getCursorRow() { return cursorRow; }

    public int getCursorCol() { return cursorCol; }

    /** Rows scrolled off the top of the main screen since creation or reset, dropped ones too. */
    public long getScrollCounter() { return scrollCounter; }

    private void process(int b) {
        if (state == OSC || state == STRING) {
            if (b == 7 || b == 0x1b || b == 0x18 || b == 0x1a) {
                if (state == OSC) dispatchOsc();
                state = b == 0x1b ? ESC : GROUND; // ESC \ then ends in escape()
            } else if (state == OSC && oscBytes.size() < MAX_OSC_BYTES) {
                oscBytes.write(b);
            }
            return;
        }
        if (b < 0x20 || b == 0x7f) { // C0 controls act in the middle of sequences too
            if (utf8Left > 0) {
                utf8Left = 0;
                print(0xfffd);
            }
            if (b == 0x1b) state = ESC;
            else if (b == 0x18 || b == 0x1a) state = GROUND;
            else control(b);
            return;
        }
        switch (state) {
            case GROUND -> text(b);
            case ESC -> escape(b);
            case ESC_FINAL -> state = GROUND;
            case CSI -> csi(b);
        }
    }

    /** Decodes UTF-8 in the ground state; bad sequences become U+FFFD. */
    private void text(int b) {
        if (b >= 0x80 && b < 0xc0 && utf8Left > 0) {
            utf8Code = utf8Code << 6 | b & 0x3f;
            if (--utf8Left == 0) print(utf8Code > 0x10ffff ? 0xfffd : utf8Code);
            return;
        }
        if (utf8Left > 0) {
            utf8Left = 0;
            print(0xfffd);
        }
        if (b < 0x80) {
            print(b);
        } else if (b >= 0xc2 && b < 0xf5) { // lead byte of a 2, 3 or 4 byte sequence
            utf8Left = b < 0xe0 ? 1 : b < 0xf0 ? 2 : 3;
            utf8Code = b & 0x3f >> utf8Left;
        } else {
            print(0xfffd);
        }
    }

    private void control(int b) {
        switch (b) {
            case 7 -> output.onBell();
            case 8 -> setCursor(cursorRow, cursorCol - 1);
            // Tab stops are fixed every eight columns here; Termux keeps settable tab stops (ESC H
            // sets one, CSI g clears them).
            case 9 -> setCursor(cursorRow, (cursorCol / 8 + 1) * 8);
            case 10, 11, 12 -> index();
            case 13 -> setCursor(cursorRow, 0);
            default -> { } // other C0 controls are ignored
        }
    }

    private void print(int codePoint) {
        if (aboutToWrap) {
            cursorCol = 0;
            index();
        }
        // Each code point takes one cell here; Termux measures width, so wide East Asian
        // characters take two cells and combining marks join the previous cell.
        screen.row(cursorRow)[cursorCol] = codePoint;
        if (cursorCol == mColumns - 1) aboutToWrap = autowrap;
        else cursorCol++;
    }

    private void escape(int b) {
        state = GROUND;
        switch (b) {
            case '[' -> {
                state = CSI;
                Arrays.fill(args, -1);
                argIndex = prefix = 0;
                intermediate = false;
            }
            case ']' -> {
                state = OSC;
                oscBytes.reset();
            }
            case 'P', '_', '^', 'X' -> state = STRING;
            case '7' -> saveCursor();
            case '8' -> restoreCursor();
            case 'D' -> index();
            case 'M' -> reverseIndex();
            case 'E' -> {
                setCursor(cursorRow, 0);
                index();
            }
            case 'c' -> reset();
            // Termux reads the byte after ESC ( and switches to DEC line-drawing characters for 0;
            // here it is skipped, so box lines print as the plain ASCII letters sent.
            default -> {
                // ESC ( X, ESC ) X, ESC # X...: skip the final byte. ESC =, ESC >, ESC \: ignored.
                if (b < 0x30) state = ESC_FINAL;
            }
        }
    }

    private void csi(int b) {
        if (b >= '0' && b <= '9') {
            args[argIndex] = Math.min(Math.max(args[argIndex], 0) * 10 + b - '0', 9999);
        } else if (b == ';' || b == ':') {
            if (argIndex < args.length - 1) argIndex++;
        } else if (b >= 0x3c && b <= 0x3f) {
            prefix = b;
        } else if (b >= 0x20 && b < 0x30) {
            intermediate = true;
        } else if (b >= 0x40 && b < 0x7f) {
            state = GROUND;
            if (!intermediate) dispatchCsi(b);
        }
    }

    private int arg(int i, int defaultValue) {
        return i <= argIndex && args[i] >= 0 ? args[i] : defaultValue;
    }

    private void dispatchCsi(int b) {
        if (prefix == '?' && (b == 'h' || b == 'l')) {
            for (int i = 0; i <= argIndex; i++) setPrivateMode(arg(i, 0), b == 'h');
            return;
        }
        if (prefix != 0) return;
        int n = Math.max(1, arg(0, 1));
        int top = cursorRow >= scrollTop ? scrollTop : 0;
        int bottom = cursorRow < scrollBottom ? scrollBottom - 1 : mRows - 1;
        switch (b) {
            case 'A' -> setCursor(Math.max(top, cursorRow - n), cursorCol);
            case 'B' -> setCursor(Math.min(bottom, cursorRow + n), cursorCol);
            case 'C' -> setCursor(cursorRow, cursorCol + n);
            case 'D' -> setCursor(cursorRow, cursorCol - n);
            case 'E' -> setCursor(Math.min(bottom, cursorRow + n), 0);
            case 'F' -> setCursor(Math.max(top, cursorRow - n), 0);
            case 'G', '`' -> setCursor(cursorRow, n - 1);
            case 'H', 'f' -> setCursor(arg(0, 1) - 1, arg(1, 1) - 1);
            case 'd' -> setCursor(n - 1, cursorCol);
            case 'J' -> eraseInDisplay(arg(0, 0));
            case 'K' -> eraseInLine(arg(0, 0));
            case 'L', 'M' -> {
                if (cursorRow < scrollTop || cursorRow >= scrollBottom) return;
                for (int i = Math.min(n, scrollBottom - cursorRow); i > 0; i--) {
                    if (b == 'L') screen.scrollDown(cursorRow, scrollBottom);
                    else screen.scrollUp(cursorRow, scrollBottom, false);
                }
            }
            case '@', 'P' -> {
                int[] line = screen.row(cursorRow);
                int count = Math.min(n, mColumns - cursorCol), rest = mColumns - cursorCol - count;
                if (b == '@') {
                    System.arraycopy(line, cursorCol, line, cursorCol + count, rest);
                    screen.blank(cursorRow, cursorCol, cursorCol + count);
                } else {
                    System.arraycopy(line, cursorCol + count, line, cursorCol, rest);
                    screen.blank(cursorRow, mColumns - count, mColumns);
                }
            }
            case 'X' -> screen.blank(cursorRow, cursorCol, Math.min(mColumns, cursorCol + n));
            case 'S' -> scrollUp(n);
            case 'T' -> {
                for (int i = Math.min(n, scrollBottom - scrollTop); i > 0; i--) {
                    screen.scrollDown(scrollTop, scrollBottom);
                }
            }
            case 'r' -> {
                int newTop = Math.max(1, arg(0, 1)) - 1, newBottom = Math.min(mRows, arg(1, mRows));
                if (newBottom == 0) newBottom = mRows;
                if (newBottom - newTop >= 2) {
                    scrollTop = newTop;
                    scrollBottom = newBottom;
                }
                setCursor(0, 0);
            }
            case 's' -> saveCursor();
            case 'u' -> restoreCursor();
            case 'n' -> {
                if (arg(0, 0) == 6) write("\033[" + (cursorRow + 1) + ";" + (cursorCol + 1) + "R");
                else if (arg(0, 0) == 5) write("\033[0n");
            }
            // Termux answers this device-attributes query with a longer list starting ?64; this
            // stub reports only ?1;2.
            case 'c' -> write("\033[?1;2c");
            // CSI 4 h (insert mode) lands here too, so printed characters always overwrite, unlike
            // Termux, which supports insert mode.
            default -> { } // SGR m and everything else is ignored
        }
    }

    private void setPrivateMode(int mode, boolean on) {
        switch (mode) {
            case 1 -> cursorKeysApplication = on;
            case 7 -> autowrap = on;
            case 25 -> cursorVisible = on;
            case 2004 -> bracketedPaste = on;
            case 47, 1047, 1049 -> {
                if ((screen == alt) == on) return;
                if (mode == 1049 && on) saveCursor();
                screen = on ? alt : main;
                if (mode == 1049 && on) eraseRows(0, mRows);
                if (mode == 1049 && !on) restoreCursor();
                else setCursor(cursorRow, cursorCol);
            }
            default -> { } // other modes are ignored
        }
    }

    private void eraseInDisplay(int mode) {
        switch (mode) {
            case 0 -> eraseRows(cursorRow + 1, mRows);
            case 1 -> eraseRows(0, cursorRow);
            case 2, 3 -> eraseRows(0, mRows);
            default -> { }
        }
        if (mode <= 1) eraseInLine(mode);
        if (mode == 3) screen.clearTranscript();
    }

    private void eraseRows(int from, int to) {
        for (int y = from; y < to; y++) screen.blank(y, 0, mColumns);
    }

    private void eraseInLine(int mode) {
        if (mode > 2) return;
        screen.blank(cursorRow, mode == 0 ? cursorCol : 0, mode == 1 ? cursorCol + 1 : mColumns);
    }

    private void dispatchOsc() {
        String text = oscBytes.toString(StandardCharsets.UTF_8);
        int semicolon = text.indexOf(';');
        switch (semicolon < 0 ? text : text.substring(0, semicolon)) {
            case "0", "2" -> {
                String oldTitle = title;
                title = semicolon < 0 ? "" : text.substring(semicolon + 1);
                output.titleChanged(oldTitle, title);
            }
            // Only the callback fires: the colour values are not parsed or stored, unlike Termux,
            // which updates its colour table first.
            case "4", "10", "11", "104" -> output.onColorsChanged();
            // OSC 52 clipboard writes are dropped here; Termux passes their text to
            // onCopyTextToClipboard.
            default -> { }
        }
    }

    /** LF: down one row, scrolling the region up at its bottom. */
    private void index() {
        aboutToWrap = false;
        if (cursorRow == scrollBottom - 1) scrollUp(1);
        else if (cursorRow < mRows - 1) cursorRow++;
    }

    private void reverseIndex() {
        aboutToWrap = false;
        if (cursorRow == scrollTop) screen.scrollDown(scrollTop, scrollBottom);
        else if (cursorRow > 0) cursorRow--;
    }

    /** Scrolls the region up; from the top of the main screen, rows go to the transcript. */
    private void scrollUp(int n) {
        boolean keep = scrollTop == 0 && screen == main;
        for (int i = Math.min(n, scrollBottom - scrollTop); i > 0; i--) {
            screen.scrollUp(scrollTop, scrollBottom, keep);
            if (keep) scrollCounter++;
        }
    }

    private void setCursor(int row, int col) {
        cursorRow = Math.max(0, Math.min(row, mRows - 1));
        cursorCol = Math.max(0, Math.min(col, mColumns - 1));
        aboutToWrap = false;
    }

    private void saveCursor() {
        int slot = screen == main ? 0 : 2;
        saved[slot] = cursorRow;
        saved[slot + 1] = cursorCol;
    }

    private void restoreCursor() {
        int slot = screen == main ? 0 : 2;
        setCursor(saved[slot], saved[slot + 1]);
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        output.write(bytes, 0, bytes.length);
    }
}
