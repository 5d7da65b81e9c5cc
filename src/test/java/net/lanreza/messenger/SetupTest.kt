package net.lanreza.messenger

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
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
        ui.onNodeWithContentDescription("New identity").performClick()
        assertNotEquals(first, shownId())
    }

    @Test fun createIdentityOpensHome() {
        val (_, session) = createIdentity()
        waitFor("No conversations yet")
        assertTrue(ID.matches(session.account))
    }
}
