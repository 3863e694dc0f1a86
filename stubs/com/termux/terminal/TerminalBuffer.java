// Stand-in for Termux's terminal-emulator library (not served by any registry here): a small
// working replacement of the members this project calls, written from those calls.
// TerminalBuffer: a grid of cells (one code point each) plus the transcript, the rows scrolled
// off the top.
package com.termux.terminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TerminalBuffer {
    private final int capacity;
    private final List<int[]> transcript = new ArrayList<>();
    private int columns;
    private int[][] lines;

    TerminalBuffer(int columns, int rows, int capacity) {
        this.columns = columns;
        this.capacity = capacity;
        lines = new int[rows][];
        for (int y = 0; y < rows; y++) lines[y] = blankRow(columns);
    }

    /** Rows currently held in the transcript (scrolled off, at most the capacity). */
    public int getActiveTranscriptRows() {
        return transcript.size();
    }

    /**
     * Text of rows y1..y2 (negative = transcript, 0 = top screen row), from column x1 on row y1
     * to column x2 (exclusive) on row y2, inner rows whole; each row's trailing spaces trimmed.
     */
    public String getSelectedText(int x1, int y1, int x2, int y2) {
        StringBuilder text = new StringBuilder();
        int first = Math.max(y1, -transcript.size()), last = Math.min(y2, lines.length - 1);
        for (int y = first; y <= last; y++) {
            int[] line = row(y);
            int to = Math.max(0, Math.min(y == y2 ? x2 : line.length, line.length));
            int from = Math.max(0, Math.min(y == y1 ? x1 : 0, to));
            while (to > from && line[to - 1] == ' ') to--;
            for (int x = from; x < to; x++) text.appendCodePoint(line[x]);
            // Every row break becomes '\n' here. Termux's buffer leaves out the break after a row
            // that wrapped, so there a long wrapped line comes back as one line.
            if (y < last) text.append('\n');
        }
        return text.toString();
    }

    /** Transcript rows then screen rows, without trailing spaces and trailing empty rows. */
    public String getTranscriptText() {
        int top = -transcript.size();
        String text = getSelectedText(0, top, Integer.MAX_VALUE, lines.length - 1);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') end--;
        return text.substring(0, end);
    }

    /** Row y of the screen, or of the transcript when y is negative. */
    int[] row(int y) {
        return y < 0 ? transcript.get(transcript.size() + y) : lines[y];
    }

    /** Sets columns from..to-1 of screen row y to spaces. */
    void blank(int y, int from, int to) {
        Arrays.fill(lines[y], from, to, ' ');
    }

    /** Moves rows top+1..bottom-1 up one; the top row goes to the transcript if keep. */
    void scrollUp(int top, int bottom, boolean keep) {
        int[] gone = lines[top];
        System.arraycopy(lines, top + 1, lines, top, bottom - top - 1);
        lines[bottom - 1] = blankRow(columns);
        if (keep) keep(gone);
    }

    /** Moves rows top..bottom-2 down one and blanks the top row. */
    void scrollDown(int top, int bottom) {
        System.arraycopy(lines, top, lines, top + 1, bottom - top - 1);
        lines[top] = blankRow(columns);
    }

    /** Resizes: the first shift rows go to the transcript, the others are truncated or padded. */
    void resize(int newColumns, int newRows, int shift) {
        for (int y = 0; y < shift; y++) keep(lines[y]);
        int[][] resized = new int[newRows][];
        for (int y = 0; y < newRows; y++) {
            resized[y] = blankRow(newColumns);
            if (y + shift < lines.length) {
                System.arraycopy(lines[y + shift], 0, resized[y], 0, Math.min(columns, newColumns));
            }
        }
        lines = resized;
        columns = newColumns;
    }

    void clearTranscript() {
        transcript.clear();
    }

    private void keep(int[] line) {
        transcript.add(line);
        if (transcript.size() > capacity) transcript.remove(0);
    }

    private static int[] blankRow(int columns) {
        int[] line = new int[columns];
        Arrays.fill(line, ' ');
        return line;
    }
}
