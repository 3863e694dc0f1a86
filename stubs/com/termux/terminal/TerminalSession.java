// Stand-in for Termux's terminal-emulator library (not served by any registry here): a small
// working replacement of the members this project calls, written from those calls.
// TerminalSession: only appears in TerminalSessionClient's signatures, so it has no members.
package com.termux.terminal;

/**
 * Empty, unlike Termux's session class.
 */
public class TerminalSession {
}
