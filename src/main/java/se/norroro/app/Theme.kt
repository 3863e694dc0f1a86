package se.norroro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

val norroroMint = Color(0xFF5EF2C1)
val NorroroCyan = Color(0xFF8BE9FD)
val NorroroLine = Color(0xFF2C414D)

@Composable
fun NorroroTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = norroroMint,
        onPrimary = Color(0xFF04201A),
        secondary = NorroroCyan,
        background = Color(0xFF090F17),
        surface = Color(0xFF090F17),
        outline = NorroroLine,
    ),
    content = content,
)

/** A single-line field of the host editor; the error, if any, is also told to accessibility. */
@Composable
fun InlineTextValue(label: String, value: String, onValueChange: (String) -> Unit, valid: Boolean, error: String?) {
    OutlinedTextField(
        value, onValueChange, label = { Text(label) }, isError = !valid, singleLine = true,
        modifier = Modifier.fillMaxWidth().semantics { if (error != null) error(error) },
    )
}

@Composable
fun InlineError(message: String) = Text(message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)

fun monoFontStyle() = TextStyle(fontFamily = FontFamily.Monospace)
