/*
 * Keeps this device's local app state. A hex-encoded identity blob and the message history are
 * plain files in the app's files directory, the passphrase sits in encrypted preferences, and
 * relay, Tor and data-usage settings are in ordinary private preferences. Identity presence
 * depends only on whether the blob file exists, and erase clears the blob, the history and the
 * passphrase together.
 */
package net.lanreza.messenger

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

class Vault(context: Context) {

    private val appContext = context.applicationContext
    private val blob = File(appContext.filesDir, "state.sealed")
    private val history = File(appContext.filesDir, "history.json")
    private val prefs = appContext.getSharedPreferences("lanreza", Context.MODE_PRIVATE)

    /**
     * Overwrites any previous blob, and hasIdentity becomes true as soon as this file exists.
     */
    fun saveBlob(hex: String) = blob.writeText(hex)
    fun loadBlob(): String? = if (blob.exists()) blob.readText() else null
    val hasIdentity: Boolean get() = blob.exists()

    /** Erase this device's identity AND all local message history. */
    fun erase() {
        blob.delete()
        history.delete()
        forgetPassphrase()
    }

    /** On-device message history (JSON). */
    fun saveHistory(json: String) = history.writeText(json)
    fun loadHistory(): String? = if (history.exists()) history.readText() else null

    /**
     * This is built on first use, so the master key and the encrypted store are created only when
     * a passphrase method first runs, and erase counts as one.
     */
    private val secure by lazy {
        val key = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            appContext, "lanreza-secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
    fun rememberPassphrase(passphrase: String) = secure.edit().putString("passphrase", passphrase).apply()
    fun storedPassphrase(): String? = secure.getString("passphrase", null)
    fun forgetPassphrase() = secure.edit().remove("passphrase").apply()
    val hasStoredPassphrase: Boolean get() = secure.contains("passphrase")

    /**
     * Falls back to Relay.STANDARD when no relay is saved; the elvis also covers the nullable
     * return type of getString.
     */
    var relayBase: String
        get() = prefs.getString("relay", Relay.STANDARD) ?: Relay.STANDARD
        set(v) = prefs.edit().putString("relay", v).apply()

    /** Whether traffic should be routed through Tor. */
    var useTor: Boolean
        get() = prefs.getBoolean("useTor", false)
        set(v) = prefs.edit().putBoolean("useTor", v).apply()

    /** Cumulative data usage in bytes. */
    var dataUsedBytes: Long
        get() = prefs.getLong("dataUsed", 0L)
        set(v) = prefs.edit().putLong("dataUsed", v).apply()

    /**
     * Zero or negative counts are ignored; for example, a stored 100 followed by addDataUsed(50)
     * saves 150 as a Long.
     */
    fun addDataUsed(bytes: Int) { if (bytes > 0) dataUsedBytes += bytes }

    /** Approximate on-disk footprint of the app's local data (identity, history, Tor directory). */
    fun storageBytes(): Long {
        // File.length returns 0 for a missing file, so an absent blob or history adds nothing to
        // the total.
        var total = blob.length() + history.length()
        val tor = File(appContext.filesDir, "tor")
        if (tor.exists()) tor.walkTopDown().forEach { if (it.isFile) total += it.length() }
        return total
    }
}
