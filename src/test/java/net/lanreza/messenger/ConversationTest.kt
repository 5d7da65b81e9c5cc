/*
 * Drives MainActivity's Compose screens through whole conversation flows against the relay started
 * by Harness, with Peer objects acting as the other people. Each test first creates an identity,
 * then acts through the UI and checks both the Session's state and what the peers receive over the
 * relay. The private helpers build on each other: inviteThroughSheet only types and taps, invited
 * also waits until the Session lists the conversation and the screen shows its label, and
 * chatWithNewPeer adds the peer's join and opens the chat. pick answers the system image picker
 * with bytes, and Gallery, a content provider registered under the gallery authority, serves the
 * name and type.
 */
package net.lanreza.messenger

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uniffi.lanreza_ffi.Inbound

@RunWith(AndroidJUnit4::class)
class ConversationTest : Harness() {
    /** Types [id] (and [name]) into the invite sheet and taps Start. */
    private fun inviteThroughSheet(id: String, name: String = "") {
        ui.onNodeWithContentDescription("Invite someone").performClick()
        ui.onNode(hasSetTextAction() and hasText("Their ID")).performTextInput(id)
        // The name field is matched by substring, so its hint may carry more words than Their
        // name; it is left untouched when name is empty, and the conversation's label then falls
        // back to the ID.
        if (name.isNotEmpty()) ui.onNode(hasSetTextAction() and hasText("Their name", substring = true)).performTextInput(name)
        ui.onNodeWithText("Start").performClick()
    }

    /** Invites [peer] through the sheet and waits until the conversation is listed. */
    private fun invited(session: Session, peer: Peer, name: String = "") {
        inviteThroughSheet(peer.id, name)
        // The label to wait for is the name, or the peer's ID when no name was given, so
        // invited(session, peer) waits for a label equal to peer.id.
        settle("the conversation") { session.conversations.any { it.label == name.ifEmpty { peer.id } } }
        // Waiting on the Session alone is not enough, since the list on screen may not have
        // recomposed yet.
        waitFor(name.ifEmpty { peer.id })
    }

    @Test fun inviteByIdStartsConversationsThePeersJoin() {
        val (_, session) = createIdentity()
        val plain = Peer().register()
        val named = Peer().register()
        ui.onNodeWithContentDescription("Invite someone").performClick()
        // Start stays disabled until an ID is typed.
        ui.onNodeWithText("Start").assertIsNotEnabled()
        // The ID is typed in lowercase, yet the conversation is expected under the uppercase
        // peer.id, so the sheet must turn its input into uppercase.
        ui.onNode(hasSetTextAction() and hasText("Their ID")).performTextInput(plain.id.lowercase())
        ui.onNodeWithText("Start").performClick()
        settle("the conversation") { session.conversations.any { it.label == plain.id } }
        // join returns a value that must equal this Session's account, which shows the peer joined
        // the conversation this Session started.
        assertEquals(session.account, plain.join())

        invited(session, named, "Bea")
        assertEquals(session.account, named.join())

        // Registered with zero key packages.
        val empty = Peer().register(packages = 0)
        for (who in listOf(empty.id, "NONE-HERE")) {
            inviteThroughSheet(who)
            // A peer without key packages and an ID that was never registered must give the same
            // message.
            settle("the problem") { session.problem == "$who has no key packages, or has never connected." }
        }
        // Only the two successful invites leave conversations behind.
        assertEquals(2, session.conversations.size)
    }

    @Test fun anInviteLinkOpensTheSheetFilledInAtLaunchAndWhenRunning() {
        val (running, _) = createIdentity()
        // The lowercase code in the link must reach the sheet's field in uppercase, first through
        // onNewIntent on a running activity, then as the launch intent.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lanreza://add/wxyz-3456"))
        running.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        settle("the invite sheet") { ui.onAllNodes(hasSetTextAction() and hasText("WXYZ-3456")).fetchSemanticsNodes().isNotEmpty() }
        running.close()

        val session = session(launch("lanreza://add/abcd-efgh"))
        // The identity from createIdentity is stored, so the relaunch opens locked; the first
        // Unlock node opens it without a typed passphrase, and the link's ID must still be in
        // pendingPeer afterwards.
        ui.onAllNodesWithText("Unlock")[0].performClick()
        settle("the invite sheet") { ui.onAllNodes(hasSetTextAction() and hasText("ABCD-EFGH")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("ABCD-EFGH", session.pendingPeer)
    }

    @Test fun receivingJoinsPastABadWelcomeAndShowsMessagesAndTheLink() {
        val (_, session) = createIdentity()
        waitFor("No conversations yet")
        val peer = Peer().register()
        // Before the real invite, bytes that are not a valid welcome are deposited under the
        // account's tag; the later valid welcome must still be joined.
        peer.deposit(listOf(session.account.asTagHex()), "00ff00ff")
        peer.invite(session.account)
        // DIRECT is the heading for two-member conversations, the ones Session.people holds.
        waitFor("DIRECT")
        waitFor("Connected")
        ui.onNodeWithText(peer.id).performClick()
        // Peer.invite labels the conversation with the peer's own ID by default, so that is the
        // label to send on.
        peer.say(peer.id, "hello from the peer")
        waitFor("hello from the peer")
        ui.onNodeWithContentDescription("Verify").performClick()
        // On this receiving side the Verify screen must show that no safety number exists yet.
        waitFor("No number yet — it appears once the conversation is set up.")

        // Stopping the relay while the app runs must surface as the unreachable-server text.
        relay.stop()
        waitFor("Cannot reach the server.", substring = true)
    }

    @Test fun sendTextReachesThePeerAndABlankDraftCannotBeSent() {
        val (_, session) = createIdentity()
        val (peer, label) = chatWithNewPeer(session)
        ui.onNodeWithContentDescription("Send").assertIsNotEnabled()
        ui.onNode(hasSetTextAction() and hasText("Message")).performTextInput("   ")
        // Whitespace alone does not enable Send.
        ui.onNodeWithContentDescription("Send").assertIsNotEnabled()
        // Now the only text field; the text is appended to the three spaces already there, and the
        // peer must get it trimmed to hi there.
        ui.onNode(hasSetTextAction()).performTextInput("  hi there ")
        ui.onNodeWithContentDescription("Send").performClick()
        settle("the sent entry") { session.history[peer.id]?.size == 1 }
        assertEquals(listOf(Inbound.Text("hi there")), peer.inbox(label))

        ui.onNodeWithContentDescription("Verify").performClick()
        // The expected number is computed on the peer's side from the account record the relay
        // serves for this Session, and must match both the screen and Session.safetyNumbers under
        // the peer's ID.
        val number = runBlocking { peer.client.safetyNumber(peer.relay.getText("/v1/accounts/${session.account}")) }
        waitFor(number)
        assertEquals(number, session.safetyNumbers[peer.id])
    }

    @Test fun anImageFromThePickerReachesThePeerAndShowsInline() {
        val (scenario, session) = createIdentity()
        val (peer, label) = chatWithNewPeer(session)
        val picked = pick(scenario)
        settle("the file entry") { session.history[peer.id]?.size == 1 }
        // The peer sees exactly one file message, with its name and type from Gallery and its data
        // being the picked bytes as hex.
        val got = peer.inbox(label).single() as Inbound.File
        assertEquals("pic.png" to "image/png", got.name to got.mime)
        assertArrayEquals(picked, hexToBytes(got.data))
        // The image is shown inline, found by its file name as the content description.
        ui.onNodeWithContentDescription("pic.png").assertExists()
    }

    @Test fun aThirdMemberTurnsTheConversationIntoAGroup() {
        val (_, session) = createIdentity()
        val first = Peer().register()
        val second = Peer().register()
        invited(session, first, "Team")
        val label = first.join()
        waitFor("DIRECT")
        // Both invites use the label Team, so the second adds a member to the same conversation
        // instead of starting another.
        inviteThroughSheet(second.id, "Team")
        waitFor("GROUPS")
        assertEquals(session.account, second.join())
        // The first member's inbox holds only the commit that added the second one, which yields
        // Inbound.Nothing rather than a message.
        assertEquals(listOf(Inbound.Nothing), first.inbox(label))
        val seen = first.client.conversations().single()
        assertEquals(3u, seen.members)
        assertEquals(session.conversations.single().epoch, seen.epoch)
        // Both sides must agree on the epoch, and adding the third member must have moved it past
        // 1.
        assertTrue(seen.epoch > 1u)
        waitFor("3 members", substring = true)
    }

    @Test fun historySurvivesARestartWithItsFileEntries() {
        val (scenario, session) = createIdentity()
        val (peer, _) = chatWithNewPeer(session)
        val picked = pick(scenario)
        // The peer's label for this conversation is what join returned, which equals the Session's
        // account.
        peer.say(session.account, "and a text")
        // One file entry from pick and one received text.
        settle("both entries") { session.history[peer.id]?.size == 2 }
        scenario.close()

        val again = session(launch())
        ui.onAllNodesWithText("Unlock")[0].performClick()
        settle("the history") { again.stage == Stage.Ready }
        // Destructuring expects the file entry first and the text second; mine tells own entries
        // from received ones.
        val (file, text) = again.history[peer.id]!!
        assertArrayEquals(picked, file.data)
        assertEquals("pic.png" to true, file.fileName to file.mine)
        assertEquals("and a text" to false, text.text to text.mine)
    }

    /** Invites a new peer, who joins, and opens the chat with them; returns the peer and their label for it. */
    private fun chatWithNewPeer(session: Session): Pair<Peer, String> {
        val peer = Peer().register()
        invited(session, peer)
        val label = peer.join()
        ui.onNodeWithText(peer.id).performClick()
        return peer to label
    }

    /** Taps Attach and answers the picker with one image; returns its bytes. */
    private fun pick(scenario: ActivityScenario<MainActivity>): ByteArray {
        // The bytes the picker hands back, returned so callers can compare them with what arrives.
        val bytes = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 1, 2, 3)
        val uri = Uri.parse("content://gallery/pic/7")
        // Registers Gallery under the authority in uri, so the app's name and type lookups for
        // that uri are answered by Gallery.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        ui.onNodeWithContentDescription("Attach").performClick()
        scenario.onActivity {
            // Registered before the result is delivered, so reading the picked uri yields these
            // bytes.
            shadowOf(it.contentResolver).registerInputStream(uri, bytes.inputStream())
            // The app must ask for images with ACTION_GET_CONTENT; the request is then answered
            // with RESULT_OK and the uri.
            val asked = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", asked.action to asked.type)
            shadowOf(it).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        }
        return bytes
    }

    /** The picker's side: one picked image, as a gallery app serves it. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores its arguments and returns one row whose DISPLAY_NAME is pic.png; the write
         * methods below change nothing.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("pic.png")) }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
