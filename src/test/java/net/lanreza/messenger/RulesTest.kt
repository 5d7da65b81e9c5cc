/*
 * Checks the app's small rules without driving the UI: hex and JSON parsing helpers, Relay's error
 * handling and traffic counting, Vault's usage and storage sums, byte formatting, ID generation,
 * and how Session splits conversations into people and groups. The Relay and Vault tests still run
 * against the RelayStub from Harness.
 */
package net.lanreza.messenger

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import uniffi.lanreza_ffi.ConversationInfo

@RunWith(AndroidJUnit4::class)
class RulesTest : Harness() {
    @Test fun hexAndQueueArrays() {
        // Surrounding spaces are ignored and hex digits of either case are read.
        assertArrayEquals(byteArrayOf(0x3f, 0xab.toByte()), hexToBytes(" 3fAB "))
        // An odd trailing digit is dropped: abc gives the single byte ab.
        assertArrayEquals(byteArrayOf(0xab.toByte()), hexToBytes("abc"))
        // Output is lowercase, two digits a byte, with -1 as ff.
        assertEquals("00ff7f", bytesToHex(byteArrayOf(0, -1, 127)))
        assertEquals("414243", "ABC".asTagHex())
        // Empty and non-hex strings are dropped, and the kept ones keep their case.
        assertEquals(listOf("ab", "CD"), parseJsonStringArray(""" ["ab", "", "not hex", "CD"] """))
        // An object instead of a top-level array yields an empty list.
        assertEquals(emptyList<String>(), parseJsonStringArray("""{"x": "ab"}"""))
    }

    @Test fun relayToleratesOnlyWhatItIsToldAndSaysWhyItFailed() = runBlocking {
        val app = Relay(relay.base(), null)
        app.post("/v1/accounts/TAKE-N000", "key".toByteArray())
        // A status listed in tolerated comes back as a result instead of throwing.
        assertEquals(409, app.post("/v1/accounts/TAKE-N000", "key".toByteArray(), tolerated = setOf(409)).status)
        try {
            app.post("/v1/accounts/TAKE-N000", "key".toByteArray())
            fail("409 was not tolerated")
        } catch (e: Relay.Failure) {
            // Without tolerated the same 409 throws, naming the path and the status.
            assertEquals("The server refused /v1/accounts/TAKE-N000 (HTTP 409).", e.message)
        }
        relay.stop()
        try {
            app.getText("/v1/tokens/challenge")
            fail("a stopped relay answered")
        } catch (e: Relay.Failure) {
            // Once the relay is stopped, the message starts with the unreachable text and carries
            // more after it.
            assertTrue(e.message!!, e.message!!.startsWith("Cannot reach the server. "))
        }
    }

    @Test fun vaultCountsDataAndItsFootprint() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vault = Vault(app)
        vault.addDataUsed(1000)
        vault.addDataUsed(0)
        vault.addDataUsed(-5)
        vault.addDataUsed(500)
        // Zero and negative amounts are ignored: 1000 + 500 = 1500.
        assertEquals(1500L, vault.dataUsedBytes)
        // The third argument receives byte counts, here the size of the reply.
        val counted = Relay(relay.base(), null, vault::addDataUsed)
        val key = counted.getText("/v1/tokens/public-key")
        assertEquals(1500L + key.length, vault.dataUsedBytes)

        assertEquals(0L, vault.storageBytes())
        vault.saveBlob("abcd")
        vault.saveHistory("{}")
        File(app.filesDir, "tor/state").apply { mkdirs() }.resolve("x").writeText("12345")
        // 4 bytes of blob, 2 of history and 5 under tor/state make 11, so files under that
        // directory count too.
        assertEquals(11L, vault.storageBytes())
    }

    @Test fun bytesAreFormattedUpToGigabytes() {
        // Fixed locale so the decimal separator is a dot.
        Locale.setDefault(Locale.US)
        assertEquals("1023 B", formatBytes(1023))
        assertEquals("1.5 KB", formatBytes(1536))
        assertEquals("1.0 MB", formatBytes(1L shl 20))
        // Below 1024 stays in plain bytes, 1536 is 1.5 KB, and no unit above GB exists, so 2048 GB
        // stays in GB.
        assertEquals("2048.0 GB", formatBytes(2048L shl 30))
    }

    @Test fun newIdsAreTwoRunsOfTheUnambiguousAlphabet() {
        val ids = List(200) { Session.newId() }
        assertTrue(ids.all { ID.matches(it) })
        // All 200 are distinct.
        assertEquals(200, ids.toSet().size)
    }

    @Test fun twoMembersAreDirectAndMoreAreGroups() {
        val session = Session(ApplicationProvider.getApplicationContext())
        // With 1, 2 and 3 as their second field, people keeps a and b and groups keeps c.
        session.conversations += listOf(ConversationInfo("a", 1u, 0u), ConversationInfo("b", 2u, 1u), ConversationInfo("c", 3u, 2u))
        assertEquals(listOf("a", "b"), session.people.map { it.label })
        assertEquals(listOf("c"), session.groups.map { it.label })
    }
}
