/*
 * Calling this object writes its host into the shared deleting state, where any code that reads
 * that state can see it.
 */
package se.norroro.app

import androidx.compose.runtime.MutableState

class DeletingHostAction(
    private val host: Host,
    private val deletingDelegate: MutableState<Host?>
) : () -> Unit {
    override fun invoke() {
        deletingDelegate.value = host
    }
}
