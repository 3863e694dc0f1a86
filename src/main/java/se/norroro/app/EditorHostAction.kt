/*
 * Calling this object writes its host into the shared editor state, replacing any host stored
 * there before.
 */
package se.norroro.app

import androidx.compose.runtime.MutableState

class EditorHostAction(
    private val host: Host,
    private val editorDelegate: MutableState<Host?>
) : () -> Unit {
    override fun invoke() {
        editorDelegate.value = host
    }
}
