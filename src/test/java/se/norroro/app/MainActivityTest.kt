package se.norroro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class MainActivityTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain = freshApp(rule)

    /** The start: prints the first screen's texts and writes target/start-screen.png. */
    @Test
    fun startShowsTheMachineList() {
        listOf("Mina maskiner", "Ny +", "Här börjar nästa session", "Lägg till maskin +").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            root.children.flatMap { generateSequence(listOf(it)) { level -> level.flatMap { n -> n.children }.ifEmpty { null } }.flatten() }
        }.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })
        rule.screenshot(File("target/start-screen.png"))
    }
}
