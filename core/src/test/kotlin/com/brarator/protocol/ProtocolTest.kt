/*
 * Covers three protocol pieces. InviteKex must agree on one tunnel key on both sides and refuse a
 * wrong secret or a wrong commitment. JSON must keep strings, longs, booleans, doubles and arrays
 * through a write and a parse. The global Log must keep only its newest Capacity lines.
 */
package com.brarator.protocol

import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    @Test
    fun inviteKeyExchangeAgreesOnBothSidesAndRefusesAWrongSecret() {
        val keys = InviteKex.newInvite()
        val id = InviteKex.rendezvousId(keys.secret, keys.commitment)
        val offer = InviteKex.encapsulate(id, keys.secret, keys.commitment, keys.xPublic, keys.kemPublic)!!
        // decapsulate returns the tunnel key, or null when the MAC does not check.
        val inviterKey = InviteKex.decapsulate(id, keys, offer.joinerX, offer.kemCiphertext, offer.mac)
        assertArrayEquals(offer.tunnelKey, inviterKey)

        // A wrong secret of the right length: the joiner still builds an offer, but the inviter
        // refuses it.
        val forged = InviteKex.encapsulate(id, ByteArray(InviteKex.SecretLength), keys.commitment, keys.xPublic, keys.kemPublic)!!
        assertNull(InviteKex.decapsulate(id, keys, forged.joinerX, forged.kemCiphertext, forged.mac))
        // Keys that do not match the commitment are refused by the joiner.
        assertNull(InviteKex.encapsulate(id, keys.secret, ByteArray(InviteKex.CommitmentLength), keys.xPublic, keys.kemPublic))
    }

    @Test
    fun jsonRoundTripKeepsValues() {
        val root = JsonObject()
        root["name"] = "h\u00e9llo \"x\""
        root["big"] = Long.MAX_VALUE
        root["ok"] = true
        root["pi"] = 3.5
        val list = JsonArray()
        list.add(1)
        list.add("two")
        root["list"] = list
        val back = JsonNode.parse(root.toJsonString())!!
        assertEquals("h\u00e9llo \"x\"", back["name"]!!.string)
        // Long.MAX_VALUE survives exactly, so large integers are not passed through a double.
        assertEquals(Long.MAX_VALUE, back["big"]!!.long)
        assertEquals(true, back["ok"]!!.bool)
        assertEquals(3.5, back["pi"]!!.double, 0.0)
        assertEquals("two", back["list"]!![1]!!.string)
        // The JSON literal null parses to Kotlin null.
        assertNull(JsonNode.parse("null"))
    }

    @Test
    fun logKeepsTheNewestLines() {
        repeat(Log.Capacity + 5) { Log.log("line $it") }
        assertEquals(listOf("line ${Log.Capacity + 3}", "line ${Log.Capacity + 4}"), Log.recentLog(2))
        // Asking for more than Capacity returns Capacity lines; asking for 0 returns none.
        assertEquals(Log.Capacity, Log.recentLog(10_000).size)
        assertTrue(Log.recentLog(0).isEmpty())
    }
}
