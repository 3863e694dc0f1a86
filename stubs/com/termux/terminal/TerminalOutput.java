// Stand-in for Termux's terminal-emulator library (not served by any registry here): a small
// working replacement of the members this project calls, written from those calls.
// TerminalOutput: where the emulator sends replies and reports events.
package com.termux.terminal;

/**
 * Unlike Termux's class, no writeCodePoint helper.
 */
public abstract class TerminalOutput {
    /** Bytes the emulator sends back to the server (replies, pastes). */
    public abstract void write(byte[] data, int offset, int count);
    public abstract void titleChanged(String oldTitle, String newTitle);
    public abstract void onCopyTextToClipboard(String text);
    public abstract void onPasteTextFromClipboard();
    public abstract void onBell();
    public abstract void onColorsChanged();
}
