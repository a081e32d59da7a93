/*
 * Decides which network path a phone should test on and checks whether two phones are really on
 * different networks, using what each phone reports about itself. The functions are independent
 * and pure: each reads only its arguments and returns a path name, a yes/no answer, or a reason
 * string. The reason-returning functions use null to mean no objection, and each returns the first
 * reason that matches, in the order written. pathFor calls bothCellularOnly. sameNetwork uses
 * inPrefixes for its IPv6 checks.
 */
package com.brarator.android.fieldtest

/**
 * Decides which path the test runs on and whether two phones are really on
 * different networks.
 */
object NatRoles {

    const val SAME_NETWORK_ADVICE = "for a real cross-network test, take the phone with mobile data off your Wi-Fi network: keep its Wi-Fi switched ON but not connected (forget the network or turn off auto-connect), so Wi-Fi Direct still works; keep Bluetooth on (the two phones then talk over Bluetooth) and run again"

    /** Whether both phones have cellular and neither has Wi-Fi. */
    fun bothCellularOnly(myCell: Boolean, peerCell: Boolean, myWifi: Boolean, peerWifi: Boolean): Boolean =
        myCell && peerCell && !myWifi && !peerWifi

    /**
     * Why the peer's reported address must not be used as the target, or null
     * when it may be used.
     */
    fun targetRefusal(target: ByteArray?, peerReported: ByteArray?, ownOutside: ByteArray?): String? = when {
        // The checks run in a fixed order, so a missing address is reported before any content
        // comparison; byte arrays are compared with contentEquals because == would only compare
        // references.
        target == null || peerReported == null -> "the other phone reported no outside IPv4 address"
        !target.contentEquals(peerReported) -> "the target is not the address the other phone reported"
        !V4.isPublic(target) -> "the other phone's address ${V4.text(target)} is not a public address (refused)"
        // Reached only for a public target that matches the peer's report; a null own outside
        // address skips this check instead of refusing.
        ownOutside != null && ownOutside.contentEquals(target) ->
            "both phones have the same outside address ${V4.text(target)} (same router): not a cross-NAT test"
        else -> null
    }

    /** Whether [address] starts with any of [prefixes] (8 bytes each: a /64). */
    fun inPrefixes(address: ByteArray, prefixes: List<ByteArray>): Boolean = address.size == 16 &&
        prefixes.any { prefix -> prefix.size == 8 && (0 until 8).all { address[it] == prefix[it] } }

    /**
     * Why these two phones are on the same network, or null when nothing shows
     * that they are.
     */
    fun sameNetwork(mine: NatMsg.Info, peer: NatMsg.Info): String? {
        val myWifi = mine.wifiIp
        val peerWifi = peer.wifiIp
        val myIp = mine.ip
        val peerIp = peer.ip
        return when {
            // The first three cases compare IPv4 Wi-Fi addresses with each other and with the
            // other phone's test address, in both directions; after them the IPv6 addresses are
            // checked against each side's Wi-Fi /64 prefixes.
            myWifi != null && peerWifi != null && myWifi.contentEquals(peerWifi) ->
                "both phones are on the same home Wi-Fi (both reach the internet through ${V4.text(myWifi)})"
            myWifi != null && peerIp != null && myWifi.contentEquals(peerIp) ->
                "the other phone's test address ${V4.text(peerIp)} is this phone's own Wi-Fi router"
            peerWifi != null && myIp != null && peerWifi.contentEquals(myIp) ->
                "this phone's test address ${V4.text(myIp)} is the other phone's own Wi-Fi router"
            peer.v6.any { inPrefixes(it, mine.wifi64) } ->
                "the other phone's IPv6 address is inside this phone's Wi-Fi network " +
                    "(so Android will not send to it over mobile data)"
            mine.v6.any { inPrefixes(it, peer.wifi64) } ->
                "this phone's IPv6 address is inside the other phone's Wi-Fi network " +
                    "(so Android will not send to it over mobile data)"
            else -> null
        }
    }

    /** Which path this phone tests on; null when neither phone is cellular. */
    fun pathFor(
        myCell: Boolean,
        peerCell: Boolean,
        iAmLower: Boolean,
        myWifi: Boolean = true,
        peerWifi: Boolean = true,
    ): String? = when {
        // Example of the order below: both phones cellular, one with Wi-Fi, this one lower, gives
        // "cellular" and the other gets "wifi". By the fourth case peerCell must be true, so it
        // reduces to myCell && iAmLower; a phone that is not cellular while the peer is gets
        // "wifi".
        !myCell && !peerCell -> null
        bothCellularOnly(myCell, peerCell, myWifi, peerWifi) -> "cellular"
        // Only this phone is cellular.
        myCell && !peerCell -> "cellular"
        (myCell || !peerCell) && iAmLower -> "cellular"
        else -> "wifi"
    }
}
