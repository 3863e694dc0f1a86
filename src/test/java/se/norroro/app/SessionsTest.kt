package se.norroro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionsTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val chain = freshApp(rule)
    private val server = TestServer()

    @After
    fun stop() = server.close()

    private fun twoLogins() {
        rule.addHost(server.port)
        rule.passwordLogin()
        rule.waitForText("Okänd nyckel")
        rule.onNodeWithText("web · ansluter").assertExists()
        rule.acceptAndWait(1)
        rule.onNodeWithContentDescription("Öppna maskinlistan för en ny SSH-session").performClick()
        rule.onNodeWithText("Mina maskiner").assertExists()
        rule.passwordLogin()
        rule.acceptAndWait(2)
    }

    @Test
    fun oneTabPerSession() {
        twoLogins()
        rule.onNodeWithText("web · 2").assertExists()
        rule.onNodeWithText("web · 1").performClick()
        rule.onNodeWithText("Ansluten · session 1").assertExists()
        assertTrue(rule.controller().sessions.all { it.connected })
        rule.type("echo ettan\r")
        rule.waitUntil(10_000) { rule.history().lines().any { it.trimEnd() == "ettan" } }
        assertFalse(rule.controller().sessions[1].emulator.screen.transcriptText.contains("ettan"))
    }

    @Test
    fun closeAsksFirst() {
        twoLogins()
        val (first, second) = rule.controller().sessions
        rule.onNodeWithContentDescription("Stäng session web").performClick()
        rule.inDialog("Stäng denna terminal?").assertExists()
        rule.inDialog("Avbryt").performClick()
        assertEquals(2, rule.controller().sessions.size)
        rule.onNodeWithContentDescription("Stäng session web").performClick()
        rule.inDialog("Stäng").performClick()
        assertEquals(listOf(first), rule.controller().sessions.toList())
        assertFalse(second.running)
        assertTrue(first.connected)
        rule.onNodeWithText("Ansluten · session 1").assertExists()
    }

    @Test
    fun endedSessionKeepsItsHistory() {
        rule.addHost(server.port)
        rule.passwordLogin()
        rule.acceptAndWait()
        rule.controller().activeSession!!.send("echo slut; exit\r")
        rule.waitForText("Sessionen avslutades · historiken är sparad")
        rule.onNodeWithText("web · avslutad").assertExists()
        assertTrue(rule.history().lines().contains("slut"))
    }

    @Test
    fun backShowsTheMachineList() {
        rule.addHost(server.port)
        rule.passwordLogin()
        rule.acceptAndWait()
        rule.back()
        rule.onNodeWithText("Mina maskiner").assertExists()
        rule.onNode(hasText("web") and !hasText("anna@127.0.0.1", substring = true)).performClick()
        rule.onNodeWithText("Logga in web").assertDoesNotExist()
        rule.onNodeWithText("Ansluten · session 1").assertExists()
    }

    @Test
    fun serviceRunsWithTheSessions() {
        twoLogins()
        val app = shadowOf(rule.activity.application)
        val started = app.nextStartedService
        assertEquals(SshService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(SshService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_notification_terminal, notification.smallIcon.resId)
        service.destroy()
        rule.controller().sessions.forEach {
            assertEquals("SSH-tjänsten stoppades · anslut igen för en ny session", it.status)
            assertFalse(it.running)
        }
        rule.back()
        rule.passwordLogin()
        rule.acceptAndWait(3)
        assertNotNull(app.nextStartedService)
        rule.onNodeWithText("Koppla från").performClick()
        assertEquals(SshService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
