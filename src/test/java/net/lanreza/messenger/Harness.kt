/*
 * Base class for the Robolectric UI tests: before each test it installs FakeAndroidKeyStore,
 * clears the view-model factory's cached Application, starts a RelayStub and points the app's
 * Vault at it, and after each test it closes every launched scenario and stops the relay. Tests
 * launch MainActivity through launch, reach its Session through session, and wait with settle,
 * which advances the main looper's clock in steps until a condition holds. createIdentity strings
 * these together to reach the Ready stage. Peer acts as a second person with its own Client,
 * talking to the same relay through the app's Relay class.
 */
package net.lanreza.messenger

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.lanreza.stubs.FakeAndroidKeyStore
import net.lanreza.stubs.RelayStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import uniffi.lanreza_ffi.Client
import uniffi.lanreza_ffi.Inbound

/** The app as a person starts it, against the relay stand-in on loopback. */
abstract class Harness {
    /**
     * An empty rule, because activities are started by ActivityScenario in launch rather than by
     * the rule.
     */
    @get:Rule val ui: ComposeTestRule = createEmptyComposeRule()
    lateinit var relay: RelayStub
    /**
     * Handed to every RelayStub these tests start; SettingsTest rewrites and deletes it.
     */
    val versionFile: Path = Files.createTempFile("version", ".json")
    /**
     * Every scenario launch started, closed in stopAll.
     */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun startRelay() {
        FakeAndroidKeyStore.install()
        // The view-model factory keeps the first test's Application in a static; a phone has only one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        relay = RelayStub.start(0, versionFile)
        // Written before any launch, so the app's first connection goes to this test's relay.
        Vault(ApplicationProvider.getApplicationContext()).relayBase = relay.base()
    }

    @After fun stopAll() {
        opened.forEach { it.close() }
        // Scenarios close before the relay stops; a test that reassigns relay leaves only the
        // latest one to be stopped here.
        relay.stop()
    }

    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        // Idling the main looper lets the first frame and queued work run before the test looks at
        // the UI.
        return ActivityScenario.launch<MainActivity>(intent).also { opened += it; idle() }
    }

    /** The activity's Session, as viewModel() hands it to Root. */
    fun session(scenario: ActivityScenario<MainActivity>): Session {
        lateinit var s: Session
        // onActivity runs the block on the main thread before returning, so s is set when read; a
        // provider keyed on the activity returns the same Session that viewModel() gave Root.
        scenario.onActivity { s = ViewModelProvider(it)[Session::class.java] }
        return s
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's clock and its IO run until [done] holds. */
    fun settle(what: String = "the app", done: () -> Boolean) {
        // At most 1500 rounds, each advancing the looper's clock by 100 ms and sleeping 10 ms of
        // real time: 150 s of app time and at least 15 s of wall time before giving up.
        repeat(1500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives IO on other threads time to finish, which advancing the looper
            // clock alone does not.
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun shows(text: String, substring: Boolean = false) =
        ui.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = settle(text) { shows(text, substring) }

    fun field(placeholder: String) = ui.onNode(hasSetTextAction() and hasText(placeholder))

    /** The id the setup screen offers. */
    fun shownId(): String = ui.onAllNodes(hasText("-", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.single { ID.matches(it) }

    /** Launches the app and creates an identity through the setup screen. */
    fun createIdentity(pass: String = "correct horse"): Pair<ActivityScenario<MainActivity>, Session> {
        val scenario = launch()
        val session = session(scenario)
        field("At least 8 characters").performTextInput(pass)
        ui.onNodeWithText("Create identity").performScrollTo().performClick()
        // On timeout the error carries the stage and problem text, so a failed setup says why.
        try { settle("Home") { session.stage == Stage.Ready } } catch (e: AssertionError) { throw AssertionError("${session.stage} ${session.problem}", e) }
        return scenario to session
    }

    companion object {
        /**
         * Two groups of four from 25 characters, the 18 listed letters and the digits 3 to 9,
         * joined by a hyphen.
         */
        val ID = Regex("[ACDEFHJKMNPQRTVWXY3-9]{4}-[ACDEFHJKMNPQRTVWXY3-9]{4}")
    }

    /** A second person: a Client of their own, over the app's own Relay and bindings. */
    inner class Peer(val id: String = Session.newId()) {
        /**
         * Uses the base of the harness's current relay, so a Peer must be created after
         * startRelay.
         */
        val relay = Relay(this@Harness.relay.base(), null)
        val client = Client(id, "peer passphrase")
        /**
         * Fetched once, on the first token, and reused for every later one.
         */
        private val issuance by lazy { runBlocking { relay.getText("/v1/tokens/public-key") } }

        /**
         * Creates the account with the client's public key, then uploads packages key packages as
         * a JSON array, authorised by signing a fresh challenge; returns this Peer so calls can
         * chain.
         */
        fun register(packages: Int = 2) = runBlocking {
            relay.post("/v1/accounts/$id", client.publicKey().toByteArray())
            val challenge = relay.getText("/v1/tokens/challenge")
            relay.post(
                "/v1/keypackages/$id", JSONArray(List(packages) { client.keyPackage() }).toString().toByteArray(), "application/json",
                headers = mapOf("x-lanreza-challenge" to challenge, "x-lanreza-signature" to client.signChallenge(challenge)),
            )
            this@Peer
        }

        private suspend fun token(): String {
            // Blinds against the issuance key, proves the account by signing a challenge, and
            // finalizes the relay's signed reply; deposit calls this once per tag, so each tag
            // gets its own token.
            val blinded = client.blindToken(issuance)
            val challenge = relay.getText("/v1/tokens/challenge")
            val body = JSONObject(mapOf("account" to id, "challenge" to challenge, "signature" to client.signChallenge(challenge), "blinded" to blinded))
            val signed = relay.post("/v1/tokens/issue", body.toString().toByteArray(), "application/json").body
            return client.finalizeToken(issuance, String(signed).trim())
        }

        fun deposit(tags: List<String>, wire: String) = runBlocking { for (tag in tags) relay.deposit(tag, wire, token()) }

        /** Starts [label] with [account] in it, as InvitePeer does. */
        fun invite(account: String, label: String = id) = runBlocking {
            // Any failure to start is ignored, so an invite into an existing label goes straight
            // on to adding the member.
            runCatching { client.startConversation(label) }
            // Claims one of the account's key packages for the add.
            val pkg = relay.post("/v1/keypackages/$account/claim").body.toString(Charsets.UTF_8)
            val invite = client.addMember(label, account, relay.getText("/v1/accounts/$account"), pkg)
            // The commit goes to the tags the invite names in notify, the welcome to the new
            // member's tag.
            deposit(invite.notify, invite.commit)
            deposit(listOf(account.asTagHex()), invite.welcome)
        }

        /**
         * Expects exactly one waiting message on its own tag and returns what join returns for it.
         */
        fun join(): String = runBlocking { client.join(relay.collect(id.asTagHex()).single()) }

        /**
         * Each collected message is passed to receive in the order the relay returned them.
         */
        fun inbox(label: String): List<Inbound> = runBlocking { relay.collect(client.myTag(label)).map { client.receive(label, it) } }

        /**
         * Each wire of the sent message is deposited under all of its tags.
         */
        fun say(label: String, text: String) = client.send(label, text).let { o -> o.wires.forEach { deposit(o.tags, it) } }
    }
}
