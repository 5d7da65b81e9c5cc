package net.lanreza.messenger

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import uniffi.lanreza_ffi.Client
import uniffi.lanreza_ffi.ConversationInfo
import uniffi.lanreza_ffi.FfiException
import uniffi.lanreza_ffi.Inbound
import uniffi.lanreza_ffi.Tor
import uniffi.lanreza_ffi.TorState

/**
 * The whole client, held in an ``AndroidViewModel`` so the identity outlives
 * any one ``@Composable``.
 *
 * Messages are encrypted and decrypted by the core library; this class only
 * moves opaque data to and from the relay and keeps the local history.
 */
class Session(app: Application) : AndroidViewModel(app) {
    /**
     * This is initialized first because the initializers of stage and relay read from the vault.
     */
    internal val vault = Vault(app)

    /**
     * Starts Locked when an identity is stored, otherwise Fresh.
     */
    var stage by mutableStateOf(if (vault.hasIdentity) Stage.Locked else Stage.Fresh)
    var account by mutableStateOf("")
    val conversations = mutableStateListOf<ConversationInfo>()
    internal val history = mutableStateMapOf<String, MutableList<Entry>>()
    var active by mutableStateOf<String?>(null)
    var problem by mutableStateOf<String?>(null)
    internal var link by mutableStateOf<Link>(Link.Connecting)
    var pendingPeer by mutableStateOf("")
    /** Per-conversation safety number. */
    val safetyNumbers = mutableStateMapOf<String, String>()
    /** Result of the most recent update check. */
    var update by mutableStateOf<Update>(Update.Idle)

    /** Relay base address, stored in the vault. */
    var relayText: String
        get() = vault.relayBase
        set(v) { vault.relayBase = v }

    /** Whether traffic goes over Tor; applies to the next relay built. */
    var useTor: Boolean
        get() = vault.useTor
        set(on) { vault.useTor = on }

    /** Whether the vault holds a stored passphrase for unlocking. */
    val canUseStored: Boolean get() = vault.hasStoredPassphrase

    /** The relay host shown in the header, or "via Tor" when routing over Tor. */
    val relayHost: String get() {
        if (vault.useTor) return "via Tor"
        return Regex("://([^/]+)").find(vault.relayBase)?.groupValues?.get(1) ?: "?"
    }

    /** Data used, as counted by the vault. */
    val dataUsedText: String get() = formatBytes(vault.dataUsedBytes)
    /** Device storage used by this app's data. */
    val storageText: String get() = formatBytes(vault.storageBytes())

    /** Conversations with at most two members, and the larger groups. */
    val people: List<ConversationInfo>
        get() = conversations.filter { it.members <= 2u }
    val groups: List<ConversationInfo>
        get() = conversations.filter { it.members > 2u }

    /** App version shown to the user. */
    val currentVersion: String get() = BuildConfig.VERSION_NAME

    /**
     * Check for a newer APK. We only fetch ``version.json`` and surface the
     * url; downloading and installing is left to the user.
     */
    fun checkForUpdate() = viewModelScope.launch {
        update = Update.Checking
        try {
            val text = relay.getText("/downloads/version.json")
            val android = JSONObject(text).getJSONObject("android")
            val latest = android.getInt("version")
            val name = android.optString("name", "")
            val url = android.optString("url", "${Relay.STANDARD}/downloads/LanreZa.apk")
            update = if (latest > BuildConfig.VERSION_CODE) Update.Available(name, url) else Update.UpToDate
        } catch (_: Exception) {
            // Any failure, whether network, JSON or a missing field, is shown as the same message.
            update = Update.Failed("Could not check for updates.")
        }
    }

    /** Current Tor bootstrap state, or `null` when no Tor node has been built. */
    val torState: TorState? get() = torClient?.state()

    /** The relay the active client talks to; rebuilt by [makeRelay] on unlock. */
    internal var relay = Relay(vault.relayBase, null, vault::addDataUsed)
    internal var client: Client? = null
    private var pump: Job? = null
    /** The device Tor node (built lazily on first connect). */
    private var torClient: Tor? = null

    /** Runs a blocking core call off the main thread. */
    private suspend fun core(build: () -> Client): Client =
        withContext(Dispatchers.Default) { build() }

    /** Build a [Relay] from the current settings: a direct connection, or one
     * through the device Tor node, which is started on first use and kept. */
    internal fun makeRelay(): Relay {
        if (!vault.useTor) {
            return Relay(vault.relayBase, null, vault::addDataUsed)
        }
        // The Tor node is built once and kept. Turning Tor off later does not stop it, and turning
        // it back on reuses it.
        if (torClient == null) {
            val base = File(getApplication<Application>().filesDir, "tor").apply { mkdirs() }
            torClient = Tor(File(base, "state").absolutePath, File(base, "cache").absolutePath).also { it.start() }
        }
        return Relay(vault.relayBase, torClient, vault::addDataUsed)
    }

    /** Wait up to three minutes for the Tor node to finish bootstrapping,
     * showing progress on the working screen. No-op when not routing over Tor. */
    internal suspend fun awaitTor() {
        if (!vault.useTor) return
        val tor = torClient ?: return
        val start = System.currentTimeMillis()
        // The limit is 180 000 ms, or 3 minutes. Checking every 500 ms gives at most about 360
        // state reads.
        while (System.currentTimeMillis() - start < 180_000) {
            when (val s = tor.state()) {
                is TorState.Ready -> return
                is TorState.Failed -> { problem = "Tor could not start: ${s.reason}"; return }
                else -> {
                    // Elapsed whole seconds, for example 12 500 ms shows "12s".
                    val secs = (System.currentTimeMillis() - start) / 1000
                    stage = Stage.Working(
                        "Building Tor circuits — ${secs}s.\nThe first connection is the slow one.",
                    )
                    delay(500)
                }
            }
        }
        problem = "Tor did not finish starting."
    }

    internal var issuanceKey = ""

    /** Generate a brand-new identity. */
    fun create(wanted: String, passphrase: String) = viewModelScope.launch { createAccount(wanted, passphrase) }

    /** Unlock a stored identity with its passphrase. */
    fun unlock(passphrase: String) = viewModelScope.launch {
        val stored = vault.loadBlob()
        // With no stored blob there is nothing to unlock, so the stage returns to Fresh.
        if (stored == null) { stage = Stage.Fresh; return@launch }
        stage = Stage.Working("Unlocking.")
        try {
            relay = makeRelay(); awaitTor()
            val restored = try {
                core { Client.restore(stored, passphrase) }
            } catch (e: FfiException) {
                // Only the core refusing the stored identity means a wrong passphrase.
                problem = "That passphrase does not open this identity."; stage = Stage.Locked; return@launch
            }
            client = restored
            account = restored.account()
            issuanceKey = relay.getText("/v1/tokens/public-key")
            // History is loaded before begin() starts polling. loadHistory replaces each label's
            // list, so entries recorded by an earlier poll round would be overwritten.
            loadHistory()
            publishKeyPackages()
            begin()
        } catch (e: Relay.Failure) {
            // Show the relay's reason instead of blaming the passphrase.
            problem = e.message; stage = Stage.Locked
        } catch (e: Exception) {
            // Any later failure, such as unreadable history or a failed publish, shows its own message.
            problem = e.message; stage = Stage.Locked
        }
    }

    /** Unlock with the passphrase kept by the vault, if there is one. */
    fun unlockWithStored() {
        val pass = vault.storedPassphrase() ?: return
        unlock(pass)
    }

    /** Permanently delete the identity from this device. */
    fun forgetIdentity() {
        // The loop is cancelled first, because each poll round writes state and history back to
        // the vault.
        pump?.cancel()
        vault.erase()
        client = null
        account = ""
        conversations.clear(); history.clear(); active = null
        stage = Stage.Fresh
    }

    /** Publish five fresh key packages under this account, signed over a
     * relay challenge. */
    internal suspend fun publishKeyPackages() {
        val client = client ?: return
        // Five fresh packages are published in one request, signed over a challenge fetched just
        // for this call.
        val packages = (0 until 5).map { client.keyPackage() }
        val challenge = relay.getText("/v1/tokens/challenge")
        val signature = client.signChallenge(challenge)
        relay.post(
            "/v1/keypackages/$account",
            JSONArray(packages).toString().toByteArray(),
            "application/json",
            headers = mapOf("x-lanreza-challenge" to challenge, "x-lanreza-signature" to signature),
        )
    }

    /** Obtain one delivery token: blind it, have the relay sign it against a
     * signed challenge, then unblind it. */
    internal suspend fun token(): String {
        val client = client ?: throw Relay.Failure("no identity")
        // issuanceKey is set by create or unlock before begin(), so tokens drawn after that use
        // the relay's fetched key.
        val blinded = client.blindToken(issuanceKey)
        val challenge = relay.getText("/v1/tokens/challenge")
        val signature = client.signChallenge(challenge)
        val body = JSONObject(
            mapOf(
                "account" to account,
                "challenge" to challenge,
                "signature" to signature,
                "blinded" to blinded,
            ),
        ).toString()
        val response = relay.post("/v1/tokens/issue", body.toByteArray(), "application/json")
        return client.finalizeToken(issuanceKey, String(response.body, Charsets.UTF_8).trim())
    }

    /** Deposit every wire under every tag, each with its own token. */
    internal suspend fun deliver(wires: List<String>, tags: List<String>) {
        for (wire in wires) {
            for (tag in tags) {
                // Each wire is deposited under each tag with a token of its own. For example, 2
                // wires and 3 tags need 6 tokens, and each token costs a challenge fetch and an
                // issue request.
                relay.deposit(tag, wire, token())
            }
        }
    }

    /** Invite [rawPeer] into the conversation [named]. */
    fun invite(rawPeer: String, named: String) = viewModelScope.launch { invitePeer(rawPeer, named) }

    /** Send [text] into the active conversation. */
    fun send(text: String) = viewModelScope.launch { sendText(text) }

    /** Send a file into the active conversation. */
    fun sendFile(name: String, mime: String, data: ByteArray) = viewModelScope.launch {
        val conv = active ?: return@launch
        val client = client ?: return@launch
        try {
            val outbound = client.sendFile(conv, name, mime, data)
            deliver(outbound.wires, outbound.tags)
            record(conv, Entry(fileName = name, mime = mime, data = data, mine = true))
            persist()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem = e.message
        }
    }

    /** Send the file picked at [uri]: its name, MIME type and bytes, read through the content resolver. */
    suspend fun pickerUpload(context: Context, uri: Uri) {
        val resolver = context.contentResolver
        try {
            val (name, data) = withContext(Dispatchers.IO) {
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    ?: uri.lastPathSegment ?: "file"
                name to (resolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")).use { it.readBytes() }
            }
            sendFile(name, resolver.getType(uri) ?: "application/octet-stream", data)
        } catch (e: Exception) {
            problem = e.message
        }
    }

    /** A short code derived from this identity's public key, to compare by eye. */
    fun securityCode(): String {
        val key = runCatching { client?.publicKey() }.getOrNull() ?: return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        return bytesToHex(digest.copyOf(4)).uppercase().chunked(4).joinToString("-")
    }

    /** The invite link text that lets someone add this identity. */
    fun invitePayload(): String = inviteLink(account)

    /** What this app keeps on the phone, in bytes. */
    fun ownFootprintBytes(): Long = vault.storageBytes()

    /** Mark the session ready and start the polling loop: every 2 s, or every
     * 8 s over Tor. */
    internal fun begin() {
        stage = Stage.Ready
        link = Link.Connecting
        refresh()
        // A previous loop, such as one from an earlier unlock, is cancelled so that only one
        // polling loop runs.
        pump?.cancel()
        pump = viewModelScope.launch {
            while (isActive) {
                poll()
                // useTor is read on every round, so changing it alters the interval from the next
                // wait onward.
                delay(if (vault.useTor) 8000L else 2000L)
            }
        }
    }

    /** One round: join any welcomes addressed to this account, then collect
     * and decrypt messages for every conversation. */
    private suspend fun poll() {
        val client = client ?: return
        // Rounds do nothing unless the stage is Ready.
        if (stage != Stage.Ready) return
        try {
            for (welcome in relay.collect(account.asTagHex())) {
                // A welcome that fails to join is skipped, so one bad welcome does not end the
                // round for the others.
                val label = runCatching { client.join(welcome) }.getOrNull()
                if (label != null) {
                    // The first joined conversation becomes active only if none is selected.
                    if (active == null) active = label
                    refresh()
                    persist()
                }
            }
            val infos = runCatching { client.conversations() }.getOrDefault(emptyList())
            for (info in infos) {
                // Conversations whose tag cannot be derived are skipped for this round.
                val tag = runCatching { client.myTag(info.label) }.getOrNull() ?: continue
                for (wire in relay.collect(tag)) {
                    // Wires that fail to decrypt, and inbound kinds other than text or file, are
                    // dropped without an entry.
                    when (val inbound = runCatching { client.receive(info.label, wire) }.getOrNull()) {
                        is Inbound.Text -> record(info.label, Entry(text = inbound.text, mine = false))
                        is Inbound.File -> record(
                            info.label,
                            Entry(
                                fileName = inbound.name,
                                mime = inbound.mime,
                                data = hexToBytes(inbound.data),
                                mine = false,
                            ),
                        )
                        else -> {}
                    }
                }
            }
            refresh()
            persist()
            link = Link.Online
        } catch (e: Relay.Failure) {
            // While the Tor node is still in its Starting state, a failed round is shown as
            // Connecting rather than Offline, so slow bootstrapping is not reported as an outage.
            link = if (bootstrapping) Link.Connecting else Link.Offline(e.message ?: "unreachable")
        } catch (e: Exception) {
            link = if (bootstrapping) Link.Connecting else Link.Offline("unreachable")
        }
    }

    /** While Tor is still starting, a failed round means "connecting", not offline. */
    private val bootstrapping: Boolean get() = torState is TorState.Starting

    internal fun record(label: String, entry: Entry) {
        history.getOrPut(label) { mutableStateListOf() }.add(entry)
        // Every entry rewrites the whole history JSON. File data is stored as hex at two
        // characters per byte, so a 1 MB file adds about 2 MB.
        saveHistory()
    }

    internal fun refresh() {
        // If listing fails, the visible list is cleared rather than left stale.
        val list = runCatching { client?.conversations() }.getOrNull() ?: emptyList()
        conversations.clear()
        conversations.addAll(list)
        if (active == null) active = conversations.firstOrNull()?.label
    }

    internal fun persist() {
        // This does nothing when there is no client or when export fails.
        val blob = runCatching { client?.exportState() }.getOrNull() ?: return
        vault.saveBlob(blob)
    }

    private fun saveHistory() {
        val root = JSONObject()
        for ((label, entries) in history) {
            val array = JSONArray()
            for (entry in entries) {
                val item = JSONObject()
                item.put("mine", entry.mine)
                // Null fields are left out, and loadHistory reads a missing key back as null.
                if (entry.text != null) item.put("text", entry.text)
                if (entry.fileName != null) {
                    item.put("name", entry.fileName)
                    item.put("mime", entry.mime)
                    item.put("data", entry.data?.let { bytesToHex(it) })
                }
                array.put(item)
            }
            root.put(label, array)
        }
        vault.saveHistory(root.toString())
    }

    private fun loadHistory() {
        val raw = vault.loadHistory() ?: return
        val root = JSONObject(raw)
        for (label in root.keys()) {
            val array = root.getJSONArray(label)
            val list = mutableStateListOf<Entry>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val text = item.optString("text", null)
                val name = item.optString("name", null)
                val mime = item.optString("mime", null)
                // "data" is present only for file entries.
                val data = if (item.has("data")) hexToBytes(item.getString("data")) else null
                list.add(Entry(text, name, mime, data, item.getBoolean("mine")))
            }
            history[label] = list
        }
    }

    companion object {
        private const val ALPHABET = "ACDEFHJKMNPQRTVWXY3456789"

        /** A new id: two groups of four characters from [ALPHABET]. */
        fun newId(): String {
            // Two runs of 4 characters from a 25-symbol alphabet give ids shaped like "ABCD-EFGH",
            // with 25^8, about 1.5 × 10^11, possible values.
            fun run() = (0 until 4).map { ALPHABET.random(Random.Default) }.joinToString("")
            return run() + "-" + run()
        }
    }
}
