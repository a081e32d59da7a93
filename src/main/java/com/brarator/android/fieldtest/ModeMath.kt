/*
 * Turns an IPv4 address and prefix into a hashed network tag and uses the tags to choose the run
 * mode: decide compares this phone's tag with the one in the other phone's message, and gives
 * OFFLINE whenever either phone lacks a Wi-Fi network or the tags differ.
 */
package com.brarator.android.fieldtest

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.text.Charsets

/**
 * Mode selection: whether both phones are on the same Wi-Fi network, compared by LAN tags
 * (hashes of the network address) rather than by the addresses themselves.
 */
internal object ModeMath {
    /**
     * Tag of the IPv4 network that [address] is on with the given [prefix] length; never 0.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun lanTag(address: ByteArray, prefix: Int): Int {
        require(address.size == 4)
        val p = prefix.coerceIn(0, 32)
        val ip = TestPacket.getInt(address, 0)
        // Keeps the top p bits, e.g. p = 24 gives 0xFFFFFF00; p = 0 is handled separately because
        // an Int shift by 32 is taken mod 32 and would leave all ones.
        val mask = if (p == 0) 0 else -1 shl (32 - p)
        val net = ByteArray(5)
        TestPacket.putInt(net, 0, ip and mask)
        // The prefix length goes into the hash as well, so the same network address with different
        // prefix lengths yields different tags.
        net[4] = p.toByte()
        // First four bytes of SHA-256(domain label, network address, prefix length); 0 becomes 1.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("acme-fieldtest-lan".toByteArray(Charsets.US_ASCII))
        digest.update(net)
        val h = digest.digest()
        val i = TestPacket.getInt(h, 0)
        return if (i != 0) i else 1
    }

    class Decision(val mode: RunMode, val reason: String)

    /** Decides the run mode from this phone's LAN tag and the other phone's message, if it was seen. */
    fun decide(myTag: Int?, peer: StepMsg.Msg?, myRadio: Boolean? = null): Decision = when {
        myTag == null ->
            Decision(RunMode.OFFLINE, "this phone has no Wi-Fi network${myRadio?.let { " (${WifiState.describe(it, false)})" } ?: ""}")
        /**
         * With a tag but no message from the other phone, the mode stays SHARED rather than
         * OFFLINE.
         */
        peer == null ->
            Decision(RunMode.SHARED, "the other phone was not seen over Bluetooth; this phone has a Wi-Fi network, so the LAN tests run as before")
        // Flag 1: the other phone has a Wi-Fi network.
        !peer.has(1) ->
            Decision(RunMode.OFFLINE, "the other phone has no Wi-Fi network (${WifiState.describePeer(peer)})")
        peer.lanTag != myTag ->
            Decision(RunMode.OFFLINE, "the phones are on different Wi-Fi networks")
        else -> Decision(RunMode.SHARED, "both phones are on the same Wi-Fi network (same address range)")
    }
}
