/*
 * Draws one host entry of a lazy list as a rounded, bordered card. The index picks the Host from
 * items, and every row passes the same three shared MutableState holders for editing, deleting and
 * login on to HostContent together with its own host.
 */
package se.norroro.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class NorroroItemContent(
    private val items: List<Host>,
    private val editorDelegate: MutableState<Host?>,
    private val deletingDelegate: MutableState<Host?>,
    private val loginDelegate: MutableState<Host?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val host = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101923)),
            border = BorderStroke(1.dp, NorroroLine)
        ) {
            HostContent(host, editorDelegate, deletingDelegate, loginDelegate)
        }
    }
}
