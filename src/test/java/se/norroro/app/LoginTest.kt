package se.norroro.app

import android.Manifest
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        rule.onNodeWithText("web").performClick()
        rule.onNodeWithText("Logga in web").assertExists()
        rule.inDialog("anna@127.0.0.1:${server.port}").assertExists()
        rule.field("Lösenord").performTextInput("hemligt")
        rule.onNodeWithText("Anslut").performClick()
        rule.waitForText("Okänd nyckel")
        rule.onNodeWithText("SHA256:", substring = true).assertExists()
        rule.onNodeWithText("Ansluter · ny session 1…").assertExists()
        rule.acceptAndWait()
        rule.waitUntil(10_000) { rule.history().startsWith("$") }
    }

    @Test
    fun serverKeyOnFirstUse() {
        rule.addHost(server.port)
        rule.passwordLogin()
        rule.waitForText("Okänd nyckel")
        rule.onNodeWithText("Avbryt").performClick()
        rule.waitForText("Kunde inte ansluta")
        rule.onNodeWithText("OK").performClick()
        rule.back()
        rule.passwordLogin()
        rule.acceptAndWait(session = 2)
        rule.onNodeWithText("Koppla från").performClick()
        rule.back()
        rule.passwordLogin()
        rule.waitForText("Ansluten · session 3")
        assertFalse(rule.exists("Okänd nyckel"))
    }

    @Test
    fun keyLogin() {
        rule.addHost(server.port)
        rule.onNodeWithText("web").performClick()
        rule.onNode(isToggleable()).performClick()
        rule.pickFile("Importera SSH-nyckel", server.keyPem("lösen").toByteArray())
        rule.waitForText("Privat nyckel sparad krypterat på mobilen.")
        rule.onNodeWithText("Ta bort nyckel").performClick()
        rule.onNodeWithText("Importera en privat nyckel i OpenSSH- eller PEM-format.").assertExists()
        assertFalse(rule.controller().store.hasKey(rule.controller().hosts.single().id))
        rule.pickFile("Importera SSH-nyckel", server.keyPem("lösen").toByteArray())
        rule.waitForText("Byt SSH-nyckel")
        rule.field("Nyckellösenfras (valfri)").performTextInput("lösen")
        rule.onNodeWithText("Anslut").performClick()
        rule.acceptAndWait()
    }

    @Test
    fun quickConnectWithStoredKey() {
        rule.addHost(server.port)
        rule.controller().store.saveKey(rule.controller().hosts.single().id, server.keyPem().toByteArray())
        rule.onNodeWithText("web").performTouchInput { longClick() }
        rule.onNodeWithText("Anslut till den här maskinen?").assertExists()
        rule.onNodeWithText("Anslut").performClick()
        rule.acceptAndWait()
    }

    @Test
    fun failedLogins() {
        rule.addHost(server.port)
        rule.passwordLogin("fel")
        rule.acceptAndWaitForError()
        rule.onNodeWithText("Anslut igen för att öppna en ny terminalsession.", substring = true).assertExists()
        rule.onNodeWithText("Anslutningen misslyckades").assertExists()
        rule.onNodeWithText("web · avslutad").assertExists()
        rule.onNodeWithText("OK").performClick()
        assertNull(rule.controller().error)
        server.close()
        rule.back()
        rule.passwordLogin()
        rule.waitForText("Kunde inte ansluta")
    }

    @Test
    fun backWhileConnectingDisconnects() {
        rule.addHost(server.port)
        rule.passwordLogin()
        rule.waitForText("Okänd nyckel")
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        rule.back()
        rule.waitForIdle()
        assertFalse(rule.controller().sessions.single().running)
        assertFalse(rule.exists("Okänd nyckel"))
    }

    /** Changed server key, key files that aren't private keys, and key mode without a key. */
    @Test
    fun refusedLogins() {
        rule.addHost(server.port)
        val host = rule.controller().hosts.single()
        rule.controller().store.pin(host, "SHA256:en-annan-nyckel")
        rule.passwordLogin()
        rule.waitForText("Kunde inte ansluta")
        rule.onNodeWithText("Servernyckeln har ändrats. Anslutningen stoppades.", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.runOnUiThread { rule.controller().connect(host, useKey = true) }
        rule.waitForText("Importera en SSH-nyckel först.", substring = true)
        rule.onNodeWithText("OK").performClick()
        rule.back()
        rule.onNodeWithText("web").performClick()
        rule.onNode(isToggleable()).performClick()
        rule.pickFile("Importera SSH-nyckel", ByteArray(65_537) { 'A'.code.toByte() })
        rule.waitForText("Nyckelfilen är för stor (högst 64 kB).")
        rule.onNodeWithText("OK").performClick()
        rule.pickFile("Importera SSH-nyckel", "ssh-ed25519 AAAA anna@web".toByteArray())
        rule.waitForText("Välj en privat SSH-nyckel i OpenSSH- eller PEM-format.")
        assertTrue(rule.controller().store.key(host.id) == null)
    }
}
