/*
 * Imports a picked private key file for a host: loginImportKey sets the UI flags around
 * HostStore.importKey, which reads and checks the file on the IO dispatcher, saves it and then
 * zeroes the byte buffer.
 */
package se.norroro.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginImportKey(model: SshSessionController, importing: MutableState<Boolean>, context: Context, uri: Uri, host: Host, hasKey: MutableState<Boolean>, useKey: MutableState<Boolean>) {
    // Set before the try so that the finally block clears it again, even when the import fails.
    importing.value = true
    try {
        model.store.importKey(context, uri, host.id)
        hasKey.value = true
        useKey.value = true
    } catch (e: Exception) {
        // Null-stream, size and format errors all land here, and hasKey and useKey are left
        // unchanged.
        model.error = e.message ?: "Kunde inte importera nyckeln."
    } finally {
        importing.value = false
    }
}

/** Reads, checks and stores a private key picked by the user; every key import goes through here. */
internal suspend fun HostStore.importKey(context: Context, uri: Uri, id: String) {
    withContext(Dispatchers.IO) {
        val keyBytes =
            context.contentResolver.openInputStream(uri)?.use { s ->
                val b = s.readNBytes(65_537)
                // Reading up to 65 537 bytes exposes oversize files: any larger file fills the
                // whole buffer and fails here.
                if (b.size > 65_536) throw IllegalArgumentException("Nyckelfilen är för stor (högst 64 kB).")
                if (!String(b, Charsets.UTF_8).contains("PRIVATE KEY")) {
                    throw IllegalArgumentException("Välj en privat SSH-nyckel i OpenSSH- eller PEM-format.")
                }
                b
            } ?: error("Kunde inte läsa filen.")
        try {
            saveKey(id, keyBytes)
        } finally {
            // Zeroed even when saveKey throws.
            keyBytes.fill(0)
        }
    }
}
