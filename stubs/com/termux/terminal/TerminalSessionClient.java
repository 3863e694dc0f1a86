// Stand-in for Termux's terminal-emulator library (not served by any registry here): a small
// working replacement of the members this project calls, written from those calls.
// TerminalSessionClient: session callbacks and logging; the emulator only stores it.
package com.termux.terminal;

public interface TerminalSessionClient {
    void onTextChanged(TerminalSession s);
    void onTitleChanged(TerminalSession s);
    void onSessionFinished(TerminalSession s);
    void onCopyTextToClipboard(TerminalSession s, String text);
    void onPasteTextFromClipboard(TerminalSession s);
    void onBell(TerminalSession s);
    void onColorsChanged(TerminalSession s);
    void onTerminalCursorStateChange(boolean state);
    int getTerminalCursorStyle();
    void logError(String tag, String message);
    void logWarn(String tag, String message);
    void logInfo(String tag, String message);
    void logDebug(String tag, String message);
    void logVerbose(String tag, String message);
    void logStackTraceWithMessage(String tag, String message, Exception e);
    void logStackTrace(String tag, Exception e);
}
