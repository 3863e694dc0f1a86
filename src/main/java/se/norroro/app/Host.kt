package se.norroro.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject

/** One machine in the list. authMode "identity" means log in with the host's stored key. */
data class Host(
    val id: String,
    val name: String,
    val address: String,
    val port: Int,
    val user: String,
    val authMode: String = "password",
)

/** What one login needs; SshSession.begin takes it apart. */
data class ConnectionRequest(val host: Host, val password: String, val useKey: Boolean, val passphrase: String)

/** An unknown server key waiting for the user; answer completes with true to trust it. */
class HostQuestion(val host: Host, val fingerprint: String, val answer: CompletableDeferred<Boolean>) {
    val message get() = "${host.address}:${host.port}\n\n$fingerprint"
}

/**
 * Hosts, imported private keys and pinned server keys, in the app's private storage on the phone.
 * A key is kept as the PEM text the user imported.
 */
class HostStore(context: Context) {
    private val hostsFile = File(context.filesDir, "hosts.json")
    private val keyDir = File(context.filesDir, "keys")
    private val pins = context.getSharedPreferences("pins", Context.MODE_PRIVATE)

    fun hosts(): List<Host> {
        if (!hostsFile.exists()) return emptyList()
        val array = JSONArray(hostsFile.readText())
        return (0 until array.length()).map { i ->
            array.getJSONObject(i).run {
                Host(getString("id"), getString("name"), getString("address"), getInt("port"), getString("user"), optString("authMode", "password"))
            }
        }
    }

    fun saveHosts(hosts: List<Host>) {
        val array = JSONArray()
        hosts.forEach { h ->
            array.put(JSONObject().put("id", h.id).put("name", h.name).put("address", h.address).put("port", h.port).put("user", h.user).put("authMode", h.authMode))
        }
        hostsFile.writeText(array.toString())
    }

    fun hasKey(id: String) = keyFile(id).exists()

    fun key(id: String): String? = keyFile(id).takeIf { it.exists() }?.readText()

    fun saveKey(id: String, key: ByteArray) {
        keyDir.mkdirs()
        keyFile(id).writeBytes(key)
    }

    fun deleteKey(id: String) {
        keyFile(id).delete()
    }

    /** The pinned SHA256 fingerprint of the server at the host's address and port, or null. */
    fun pin(host: Host): String? = pins.getString(pinKey(host), null)

    fun pin(host: Host, fingerprint: String) {
        pins.edit().putString(pinKey(host), fingerprint).commit()
    }

    fun unpin(host: Host) {
        pins.edit().remove(pinKey(host)).commit()
    }

    private fun keyFile(id: String) = File(keyDir, id)

    private fun pinKey(host: Host) = "${host.address}:${host.port}"
}
