/*
 * Round-trips the field test's NAT64 and message helpers. Nat64.synthesize and Nat64.extract are
 * checked for each prefix length against fixed address pairs. Nat64.discover must recover the
 * prefix and length from an address synthesized from a known IPv4. NatMsg and V6Msg messages must
 * parse back from their bodies into identical bodies, and malformed fields must give null.
 */
package com.brarator.android.fieldtest

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NatMsgTest {
    /**
     * The tests use only addresses that parse, so a null here is a test error.
     */
    private fun v6(s: String) = V6Addr.parse(s)!!
    private val v4 = byteArrayOf(192.toByte(), 0, 2, 33)

    @Test
    fun nat64PlacesAndFindsTheIpv4AsRfc6052Shows() {
        val cases = mapOf(
            32 to ("2001:db8::" to "2001:db8:c000:221::"),
            40 to ("2001:db8:100::" to "2001:db8:1c0:2:21::"),
            48 to ("2001:db8:122::" to "2001:db8:122:c000:2:2100::"),
            56 to ("2001:db8:122:300::" to "2001:db8:122:3c0:0:221::"),
            64 to ("2001:db8:122:344::" to "2001:db8:122:344:c0:2:2100:0"),
            96 to ("2001:db8:122:344::" to "2001:db8:122:344::c000:221"),
        )
        // For each length, the prefix and IPv4 build the expected address, and extracting from
        // that address gives the IPv4 back.
        for ((len, pair) in cases) {
            val prefix = v6(pair.first)
            val address = v6(pair.second)
            assertArrayEquals("/$len", address, Nat64.synthesize(prefix, len, v4))
            assertArrayEquals("/$len", v4, Nat64.extract(address, prefix, len))
            val wka = Nat64.synthesize(prefix, len, byteArrayOf(192.toByte(), 0, 0, 170.toByte()))!!
            // Discovery sees only the synthesized well-known address and must report the length it
            // was built with.
            val (found, foundLen) = Nat64.discover(listOf(wka))!!
            assertEquals(len, foundLen)
            // The prefix found may differ in bits beyond the length, but rebuilding with it must
            // still give the same address.
            assertArrayEquals(address, Nat64.synthesize(found, foundLen, v4))
        }
        // The address lies outside the well-known prefix, so extraction gives null.
        assertNull(Nat64.extract(v6("2001:db9::c000:221"), Nat64.WELL_KNOWN, 96))
        // A 16-byte input in place of a 4-byte IPv4 address yields null.
        assertNull(Nat64.synthesize(Nat64.WELL_KNOWN, 96, ByteArray(16)))
    }

    @Test
    fun infoAndStateCrossTheSideChannelIntact() {
        val token = ByteArray(16) { it.toByte() }
        val info = NatMsg.Info("cellular", byteArrayOf(203.toByte(), 0, 113, 7), listOf(40000, 40001), emptyList(),
            "dependent", "random", listOf(v6("2001:db8::1")), true, token, false, null, listOf(v6("2001:db8:1::").copyOf(8)))
        val back = NatMsg.parseInfo(info.withHave(true).body())!!
        // withHave(true) changes only the h field, so the parsed body equals the original with h=0
        // turned into h=1.
        assertEquals(info.body().replace("h=0", "h=1"), back.body())
        assertArrayEquals(token, back.token)
        // An unrecognized value in the m field makes the whole message unparseable.
        assertNull(NatMsg.parseInfo(info.body().replace("m=dependent", "m=odd")))
        val st = NatMsg.parseState(NatMsg.State('b', -1, 0, 1234, false, true).body())!!
        assertEquals(listOf('b', -1L, 1234L, true), listOf(st.stage, st.heardMs, st.sent, st.done))
        assertEquals(1_000L to 3_000L, NatMsg.parseStart(NatMsg.start(1_000L, 3_000L)))
        // hello takes three flags, but parseHello returns only the first two.
        assertEquals(true to false, NatMsg.parseHello(NatMsg.hello(true, false, true)))
        assertNull(NatMsg.parseHelloWifi("c=1 r=0"))
    }

    @Test
    fun v6InfoAndResultCrossThePipeIntact() {
        // others is given the own address, a link-local address and a second global one.
        val mine = V6Msg.Info(v6("2001:db8::1"), true, false, listOf(v6("2001:db8:5::").copyOf(8)), "A".repeat(43), true,
            V6Msg.others(v6("2001:db8::1"), listOf(v6("2001:db8::1"), v6("fe80::1"), v6("2001:db8::2"))))
        val back = V6Msg.parseInfo(mine.body())!!
        assertEquals(mine.body(), back.body())
        // allAddresses lists only 2001:db8::1 and 2001:db8::2: the own address appears once and
        // fe80::1 does not appear.
        assertEquals(listOf("20010db8000000000000000000000001", "20010db8000000000000000000000002"), back.allAddresses().map { V6.hex(it) })
        // A corrupted u field makes parsing fail.
        assertNull(V6Msg.parseInfo(mine.body().replace("u=", "u=x")))
        val r = V6Msg.parseResult(V6Msg.Result(1_500L, null).body())!!
        // A missing usable time survives the round trip as null.
        assertEquals(1_500L to null, r.heardMs to r.usableMs)
    }
}
