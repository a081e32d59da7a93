/*
 * Covers several pieces of the net layer. EndpointRegistry must keep a peer across saves to
 * endpoints.db and turn manual peer text into one canonical form. PexWire must round-trip endpoint
 * lists. DotNetIp must format and parse addresses, and LoRaSerialTransport must reassemble
 * fragments. Each registry session opens the database without the chat schema, saves and closes,
 * so only what save writes carries over to the next session.
 */
package com.brarator.net

import com.brarator.dag.DagDatabase
import com.brarator.protocol.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class EndpointTextTest {
    @get:Rule val dir = TemporaryFolder()

    /** A confirmed peer not heard from again in the next session is still remembered after the one that follows. */
    @Test
    fun aRecalledPeerKeepsItsLastContactThroughASave() {
        val path = dir.root.resolve("endpoints.db").path
        // Closes the database even if the block or save throws.
        fun session(block: (EndpointRegistry) -> Unit) = DagDatabase(path, false).let { db ->
            try { EndpointRegistry(db) {}.also(block).save() } finally { db.close() }
        }
        session { it.confirm("192.0.2.7:54345") }
        session { }
        // Expiring at the current time still keeps a peer confirmed two sessions back.
        session { it.expire(Clock.nowMs()); assertEquals(listOf("192.0.2.7:54345"), it.knownPeers()) }
    }

    @Test
    fun manualPeersNormaliseToOneCanonicalForm() {
        // The udp: prefix and spaces are dropped, and a bare IPv4 address gets port 54345.
        assertEquals("192.0.2.7:54345", EndpointRegistry.normalizeManual(" udp:192.0.2.7 ")!!.canonical)
        // A bare IPv6 address is shortened, lowercased, bracketed and given port 54346.
        assertEquals("[2001:db8::1]:54346", EndpointRegistry.normalizeManual("2001:0DB8:0:0::1")!!.canonical)
        assertEquals("[2001:db8::1]:9000", EndpointRegistry.normalizeManual("[2001:db8::1]:9000")!!.canonical)
        // The host name is lowercased and its trailing dot removed.
        assertEquals("node.example:7000", EndpointRegistry.normalizeManual("Node.Example.:7000")!!.canonical)
        // Port 70000 is above 65535 and is refused, as are an unclosed bracket and a name with an
        // underscore.
        assertNull(EndpointRegistry.normalizeManual("192.0.2.7:70000"))
        assertNull(EndpointRegistry.normalizeManual("[2001:db8::1"))
        assertNull(EndpointRegistry.normalizeManual("bad_name"))
    }

    @Test
    fun peerExchangeRoundTripsEndpoints() {
        val sent = listOf("198.51.100.4:54345", "[2001:db8::2:1]:54346")
        assertEquals(sent, PexWire.decode(PexWire.encode(sent)!!))
        // Parsing applies the same 54346 default to an IPv6 address.
        assertEquals(54346, PexWire.parse("udp:2001:db8::5")!!.port)
    }

    @Test
    fun addressTextFollowsRfc5952() {
        // Two zero runs of equal length: the first is compressed, giving ::1:0:0:1 rather than
        // 1::1.
        assertEquals("2001:db8::1:0:0:1", DotNetIp.format(DotNetIp.parseV6("2001:db8:0:0:1:0:0:1")!!))
        // A mapped IPv4 address keeps its dotted tail.
        assertEquals("::ffff:192.0.2.1", DotNetIp.formatV6(DotNetIp.parseV6("::ffff:192.0.2.1")!!.address))
        assertNull(DotNetIp.tryParse("1.2.3"))
        assertNull(DotNetIp.tryParse("2001:db8::1::2"))
    }

    @Test
    fun aLateCopyOfALoRaFragmentIsNotAnotherMessage() {
        val got = ArrayList<ByteArray>()
        val lora = LoRaSerialTransport({ got.add(it) }, {})
        // 1500 bytes split into more than one frame; trim removes the '#' padding.
        val a = LoRaSerialTransport({}, {}).frames(1, ByteArray(1500) { 1 })!!.map { it.trim('#') }
        // Another sender's first message under the same id, whose second fragment is lost.
        val b = LoRaSerialTransport({}, {}).frames(1, ByteArray(1500) { 2 })!!.map { it.trim('#') }
        // Feeds all of a, then a late copy of a's second fragment, then b's first fragment under
        // the same id. Only one message may come out: a's, one byte longer than the payload given
        // to frames.
        for (f in a + a[1] + b[0]) lora.handleFragment(f)
        assertEquals(listOf(1501), got.map { it.size })
    }
}
