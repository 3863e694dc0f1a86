package se.norroro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain = freshApp(rule)
    private val server = TestServer()

    @After
    fun stop() = server.close()

    @Test
    fun passwordLogin() {
        rule.addHost(server.port)
        rule.passwordLogin()
        rule.waitForText("Ansluten · session 1")
        rule.waitUntil(10_000) { controller().activeSession!!.emulator.screen.transcriptText.contains("$") }
        println("SCREEN[" + controller().activeSession!!.emulator.screen.transcriptText + "]")
        controller().activeSession!!.send("stty size; echo \$COLUMNS\r")
        Thread.sleep(2000); rule.waitForIdle()
        println("SCREEN[" + controller().activeSession!!.emulator.screen.transcriptText + "]")
        rule.screenshot(java.io.File("target/login.png"))
        println("PTY " + server.ptySize() + " view " + controller().activeSession!!.emulator.mRows + " " + controller().activeSession!!.emulator.mColumns)
    }

    private fun controller() = rule.activity.let { androidx.lifecycle.ViewModelProvider(it)[NorroroModel::class.java].session }
}
