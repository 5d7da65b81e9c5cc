/*
 * Exercises the settings screen, the identity sheet, the Tor route, the link badge and the update
 * check through the running app. handedOn and clipboard read back what a tap produced: the next
 * intent started, unwrapped from a chooser when it shares text, and the first item on the
 * clipboard. The update test rewrites the version file Harness handed to the relay and checks each
 * answer after waiting for the Checking state to end.
 */
package net.lanreza.messenger

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uniffi.lanreza_ffi.TorState

@RunWith(AndroidJUnit4::class)
class SettingsTest : Harness() {
    /** What the last tap handed to another app: the shared text, or the opened address. */
    private fun handedOn(scenario: ActivityScenario<MainActivity>): String {
        lateinit var sent: Intent
        // Robolectric records started activities, so this returns the one the last tap started.
        scenario.onActivity { sent = shadowOf(it).nextStartedActivity }
        // An opened address comes back as its data; anything else must be a chooser whose wrapped
        // intent carries the shared text.
        if (sent.action == Intent.ACTION_VIEW) return sent.dataString!!
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        return (sent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun clipboard(scenario: ActivityScenario<MainActivity>): String {
        lateinit var text: String
        scenario.onActivity {
            val cm = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // First item of the primary clip; fails if nothing was copied.
            text = cm.primaryClip!!.getItemAt(0).text.toString()
        }
        return text
    }

    @Test fun settingsShareCopyStatusUsageAndSecurityCode() {
        val (scenario, session) = createIdentity()
        ui.onNodeWithContentDescription("Settings").performClick()
        waitFor(session.account)
        val link = "lanreza://add/${session.account}"
        ui.onNodeWithText("Share link").performClick()
        assertEquals(link, handedOn(scenario))
        ui.onNodeWithText("Copy ID").performClick()
        assertEquals(session.account, clipboard(scenario))
        ui.onNodeWithText("Share invite").performScrollTo().performClick()
        assertEquals(link, handedOn(scenario))
        ui.onNodeWithText("Open the live network status").performScrollTo().performClick()
        // The network status entry opens an address instead of sharing text.
        assertEquals("https://network-status.example/", handedOn(scenario))

        // Creating the identity talked to the relay, so both counters must already be above zero,
        // and each is shown formatted.
        assertTrue(NetStats.sentBytes.load() > 0 && NetStats.recvBytes.load() > 0)
        waitFor(formatBytes(NetStats.sentBytes.load()))
        waitFor(formatBytes(NetStats.recvBytes.load()))
        assertTrue(session.ownFootprintBytes() > 0)
        waitFor(formatBytes(session.ownFootprintBytes()))
        val code = session.securityCode()
        // Eight uppercase hex digits in two groups of four.
        assertTrue(code, Regex("[0-9A-F]{4}-[0-9A-F]{4}").matches(code))
        waitFor(code)
    }

    @Test fun identitySheetShowsTheIdAndSharesAndCopiesIt() {
        val (scenario, session) = createIdentity()
        // Replaces the activity's content with the sheet alone; the dismiss callback does nothing.
        scenario.onActivity { it.setContent { IdentitySheet(session) {} } }
        waitFor(session.account)
        ui.onNodeWithText("Share invite link").performClick()
        assertEquals("lanreza://add/${session.account}", handedOn(scenario))
        ui.onNodeWithText("Copy to clipboard").performClick()
        assertEquals(session.account, clipboard(scenario))
    }

    @Test fun routeOverTorShowsBootstrappingThenGoesThroughTor() {
        val session = session(launch())
        // Opens the server section and turns on its only toggle, the Tor route, before creating
        // the identity.
        ui.onNodeWithText("SERVER").performScrollTo().performClick()
        ui.onNode(isToggleable()).performScrollTo().performClick()
        // Read before creating, to check the identity keeps the ID shown.
        val id = shownId()
        field("At least 8 characters").performTextInput("correct horse")
        ui.onNodeWithText("Create identity").performScrollTo().performClick()
        // The bootstrapping message must appear before Home is reached.
        waitFor("Building Tor circuits", substring = true)
        settle("Home") { session.stage == Stage.Ready }
        assertEquals(TorState.Ready, session.torState)
        waitFor("via Tor")
        waitFor("Connected")
        assertEquals(id, session.account)
        // The account exists on the relay after registering over the Tor route.
        assertTrue(runBlocking { Relay(relay.base(), null).getText("/v1/accounts/$id") }.isNotEmpty())
    }

    @Test fun linkBadgePutsTorStateBeforeTheLinkAndNamesTheHost() {
        val (_, session) = createIdentity()
        waitFor(relay.base().removePrefix("http://"))
        relay.stop()
        waitFor("Cannot reach the server.", substring = true)
        session.useTor = true
        session.relay = session.makeRelay()
        // Offline state set directly; with Tor on, the badge must show Tor starting instead of the
        // offline reason.
        session.link = Link.Offline("down")
        waitFor("Starting Tor…")
        assertTrue(!shows("down"))
        // With Tor on, the host reads via Tor.
        assertEquals("via Tor", session.relayHost)
        session.useTor = false
        session.relayText = "relay-without-scheme"
        // A relay address without a scheme gives a host of ?.
        assertEquals("?", session.relayHost)
    }

    @Test fun updateCheckReadsTheRelaysVersionFile() {
        val session = session(launch())
        fun check(): Update {
            // Each check waits until update leaves Checking, then returns the result.
            session.checkForUpdate()
            settle("the update check") { session.update != Update.Checking }
            return session.update
        }
        Files.writeString(versionFile, """{"android": {"version": 3, "name": "0.3", "url": "http://127.0.0.1/LanreZa-0.3.apk"}}""")
        // Version 3 counts as newer, so the name and url come back.
        assertEquals(Update.Available("0.3", "http://127.0.0.1/LanreZa-0.3.apk"), check())
        Files.writeString(versionFile, """{"android": {"version": 2, "name": "0.2"}}""")
        // Version 2 counts as up to date.
        assertEquals(Update.UpToDate, check())
        val failed = Update.Failed("Could not check for updates.")
        Files.writeString(versionFile, "not json")
        assertEquals(failed, check())
        Files.delete(versionFile)
        // Unparseable and missing files give the same failure.
        assertEquals(failed, check())
    }
}
