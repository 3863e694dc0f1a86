/*
 * Calling this object writes its host into the shared login state; a later call from another
 * action overwrites it.
 */
package se.norroro.app

import androidx.compose.runtime.MutableState

class LoginHostAction(
    private val host: Host,
    private val loginDelegate: MutableState<Host?>
) : () -> Unit {
    override fun invoke() {
        loginDelegate.value = host
    }
}
