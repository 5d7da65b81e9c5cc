/*
 * Tests the setup and lock screens: ID generation, the rules for creating an identity, server
 * settings, unlocking after a restart, and resetting. Tests relaunch MainActivity where they need
 * a restart, relying on Vault contents that survive closing a scenario within one test. The lock
 * screen can show two Unlock nodes: the first is tapped without typing a passphrase, the second
 * after typing one into the field.
 */
package net.lanreza.messenger

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import net.lanreza.stubs.RelayStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SetupTest : Harness() {
    @Test fun launchShowsAGeneratedIdAndRefreshGivesAnother() {
        launch()
        ui.onNodeWithText("Private by construction.").assertExists()
        val first = shownId()
        // Rolling must give a different ID.
        ui.onNodeWithContentDescription("New identity").performClick()
        assertNotEquals(first, shownId())
    }

    @Test fun createNeedsEightCharactersAndAFreeIdThenOpensHome() {
        val session = session(launch())
        val taken = shownId()
        // The shown ID is registered by a peer first, so creating it must fail as taken.
        Peer(taken).register()
        field("At least 8 characters").performTextInput("seven77")
        // Seven characters keep Create disabled.
        ui.onNodeWithText("Create identity").assertIsNotEnabled()
        // The only text field; appending 8 makes eight characters.
        ui.onNode(hasSetTextAction()).performTextInput("8")
        ui.onNodeWithText("Create identity").assertIsEnabled().performScrollTo().performClick()
        waitFor("The ID $taken is already taken. Roll another.")
        // A taken ID leaves the stage at Fresh.
        assertEquals(Stage.Fresh, session.stage)

        // The ID read now is the one the successful create must use.
        val fresh = shownId()
        field("At least 8 characters").performTextInput("correct horse")
        ui.onNodeWithText("Create identity").performScrollTo().performClick()
        waitFor("No conversations yet")
        assertEquals(fresh, session.account)
    }

    @Test fun serverSettingsAreKeptAndUsedByTheNextConnection() {
        val other = RelayStub.start(0, versionFile)
        val session = session(launch())
        ui.onNodeWithText("SERVER").performScrollTo().performClick()
        // The server field shows the current relay; once cleared it is found by its placeholder.
        field(relay.base()).performTextClearance()
        field("https://relay.example").performTextInput(other.base())
        ui.onNode(isToggleable()).performScrollTo().performClick()
        val vault = Vault(ApplicationProvider.getApplicationContext())
        // The toggle is written to Vault at once, not at create time; tapping again turns it back
        // off.
        assertTrue(vault.useTor)
        ui.onNode(isToggleable()).performClick()
        assertFalse(vault.useTor)
        // The typed address is kept in Vault as well.
        assertEquals(other.base(), vault.relayBase)

        val id = shownId()
        field("At least 8 characters").performTextInput("correct horse")
        ui.onNodeWithText("Create identity").performScrollTo().performClick()
        settle("Home") { session.stage == Stage.Ready }
        // The new account exists on the other relay, not only on the harness one.
        assertTrue(runBlocking { Relay(other.base(), null).getText("/v1/accounts/$id") }.isNotEmpty())
        other.stop()
    }

    @Test fun unlockAfterRestartBringsConversationsBackAndRefusesAWrongPassphrase() {
        val (first, session) = createIdentity()
        val peer = Peer().register()
        peer.invite(session.account)
        peer.say(peer.id, "before the restart")
        settle("the message") { session.history[peer.id]?.size == 1 }
        first.close()

        val again = session(launch())
        // After a restart an existing identity opens Locked.
        assertEquals(Stage.Locked, again.stage)
        field("At least 8 characters").performTextInput("wrong passphrase")
        ui.onAllNodesWithText("Unlock")[1].performScrollTo().performClick()
        // A wrong passphrase shows this message and does not unlock.
        waitFor("That passphrase does not open this identity.")
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput("correct horse")
        ui.onAllNodesWithText("Unlock")[1].performScrollTo().performClick()
        waitFor(peer.id)
        assertEquals(session.account, again.account)
        // The conversation and its one message come back after unlocking.
        assertEquals("before the restart", again.history[peer.id]!!.single().text)
    }

    @Test fun storedUnlockTellsAnUnreachableRelayFromAWrongPassphrase() {
        val (first, session) = createIdentity()
        first.close()
        relay.stop()
        val again = session(launch())
        // With the relay down, unlocking with the stored passphrase must report unreachability,
        // not a wrong passphrase, and stay Locked.
        ui.onAllNodesWithText("Unlock")[0].performClick()
        waitFor("Cannot reach the server.", substring = true)
        assertFalse(shows("That passphrase does not open this identity."))
        assertEquals(Stage.Locked, again.stage)

        // Assigned to relay so stopAll stops this one; the Session is pointed at it through
        // relayText.
        relay = RelayStub.start(0, versionFile)
        again.relayText = relay.base()
        ui.onAllNodesWithText("Unlock")[0].performClick()
        settle("Home") { again.stage == Stage.Ready }
        assertEquals(session.account, again.account)
    }

    @Test fun startOverAndResetIdentityReturnToSetup() {
        val (first, _) = createIdentity()
        ui.onNodeWithContentDescription("Settings").performClick()
        ui.onNodeWithText("Reset identity").performScrollTo().performClick()
        ui.onNodeWithText("Reset").performClick()
        // Reset returns to the setup screen and removes the identity from Vault.
        waitFor("Private by construction.")
        val vault = Vault(ApplicationProvider.getApplicationContext())
        assertFalse(vault.hasIdentity)
        first.close()

        // A second identity is created and its scenario closed, so the next launch shows the
        // returning-user screen.
        createIdentity().first.close()
        launch()
        waitFor("Welcome back.")
        ui.onNodeWithText("Start over with a new identity").performScrollTo().performClick()
        waitFor("Private by construction.")
        // Start over clears both the identity and the stored passphrase.
        assertFalse(vault.hasIdentity || vault.hasStoredPassphrase)
    }
}
