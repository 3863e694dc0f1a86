package se.norroro.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun clearError(controller: SshSessionController) { controller.error = null }
/**
 * Host errors share the single controller.error slot, so clearing either kind of error clears
 * both.
 */
private fun clearHostError(controller: SshSessionController) { controller.error = null }

@Composable
private fun norroroErrorText(
    message: String
) {
    Text(message)
}

@Composable
private fun norroroDismissButton(
    controller: SshSessionController
) {
    TextButton(onClick = { clearError(controller) }) {
    }
}

@Composable
private fun norroroHostQuestionContent(question: HostQuestion) {
    Column {
        // The fingerprint is shown on first connection so the user can compare it with the server
        // key before trusting the host.
        Text(
            "Första anslutningen till ${question.host.address}:${question.host.port}. " +
                "Jämför fingeravtrycket med serverns SSH-nyckel innan du fortsätter."
        )
        Spacer(Modifier.height(16.dp))
        // Monospace at a small size keeps the fingerprint's characters aligned and easy to compare
        // character by character.
        Text(
            question.fingerprint,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/** Compact multi-tab row with mint accents. */
@Composable
private fun SessionTabs(
    controller: SshSessionController,
    onClose: (SshSession) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        controller.sessions.forEach { session ->
            val selected = controller.activeSession === session
            // A tab whose host name is shared with another open session is flagged, so the tab can
            // show more than the name alone; the flag is recomputed for every tab, quadratic in
            // the number of sessions.
            val duplicateName = controller.sessions.count {
                it.host.name == session.host.name
            } > 1
            Surface(
                shape = RoundedCornerShape(9.dp),
                color = if (selected) {
                    // A low alpha tints the selected tab with the accent while leaving its text
                    // readable.
                    Mint.copy(alpha = 0.16f)
                } else {
                    Color(0xFF101923)
                },
                border = BorderStroke(1.dp, if (selected) Mint else norroroLine)
            ) {
                sessionTabContent(controller, session, selected, onClose, duplicateName)
            }
        }
        OutlinedButton(
            onClick = { addSessionTab(controller) },
            shape = RoundedCornerShape(9.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
        }
    }
}

private val Mint = norroroMint
