/*
 * Turns the two phones' Bluetooth-exchanged IPv6 info into a go-or-stop decision for the test,
 * vets the address handed to the node, and turns each side's results into report text and a
 * headline status. decide runs sameNetwork first and then checks that both nodes have an address;
 * only a Go lets the exchange proceed. targetRefusal guards the address before the node uses it,
 * and heardFrom, messages and firstPackets read the results afterwards. The object keeps no state,
 * so each call depends only on its arguments.
 */
package com.brarator.android.fieldtest

/**
 * Decision and verdict logic for the IPv6 test: whether the two phones are on different networks,
 * whether both nodes have a public IPv6 address, and what the exchange showed.
 */
internal object V6Plan {

    const val SAME_NETWORK_ADVICE = "This test needs two different networks: on the phone with mobile " +
        "data keep Wi-Fi switched ON but not connected to your network (forget it or turn off " +
        "auto-connect), keep Bluetooth on, and run again."

    /** Returns a reason if the two phones sit on the same network, else null. */
    fun sameNetwork(mine: V6Msg.Info, peer: V6Msg.Info): String? {
        // Any /64 entry shared byte-for-byte between the two Wi-Fi lists means one network; the
        // checks run from strongest to weakest evidence, and the first one that matches supplies
        // the reason.
        if (mine.wifi64.any { m -> peer.wifi64.any { it.contentEquals(m) } })
            return "both phones are on the same Wi-Fi network (the same IPv6 network)"
        val peerAddr = peer.addr
        if (peerAddr != null && inPrefixes(peerAddr, mine.wifi64))
            return "the other phone's IPv6 address is inside this phone's Wi-Fi network"
        val myAddr = mine.addr
        if (myAddr != null && inPrefixes(myAddr, peer.wifi64))
            return "this phone's IPv6 address is inside the other phone's Wi-Fi network"
        // Fallback when no Wi-Fi prefix matched: the two node addresses are compared through
        // V6Addr.prefix64, and equal results count as the same network.
        if (myAddr != null && peerAddr != null &&
            V6Addr.prefix64(myAddr).contentEquals(V6Addr.prefix64(peerAddr)))
            return "both phones' IPv6 addresses are in the same network"
        return null
    }

    private fun inPrefixes(address: ByteArray, prefixes: List<ByteArray>): Boolean =
        NatRoles.inPrefixes(address, prefixes)

    /** Go on with the test, or stop here with a skip or an unsupported verdict. */
    fun decide(mine: V6Msg.Info, peer: V6Msg.Info): Decision {
        // The same-network check comes before the address checks, so a shared network is reported
        // as SKIPPED with advice even when an address is also missing.
        sameNetwork(mine, peer)?.let {
            return Decision.Stop(Status.SKIPPED, "$it. $SAME_NETWORK_ADVICE")
        }
        // The both-missing case is tested first so the report names both phones, not just
        // whichever single check would have fired.
        if (mine.addr == null && peer.addr == null) return Decision.Stop(Status.UNSUPPORTED,
            "neither phone's node has a public IPv6 address")
        if (mine.addr == null) return Decision.Stop(Status.UNSUPPORTED,
            "this phone's node has no public IPv6 address (its network gives none)")
        if (peer.addr == null) return Decision.Stop(Status.UNSUPPORTED,
            "the other phone's node has no public IPv6 address (its network gives none)")
        return Decision.Go(
            "${setup(mine, "this phone")}; ${setup(peer, "the other phone")}")
    }

    /**
     * Branch order matters: cell without wifi describes the radio as not connected, e.g. radio
     * true gives "this phone: mobile data, Wi-Fi on but not connected".
     */
    private fun setup(i: V6Msg.Info, who: String): String = when {
        i.cell && !i.wifi -> "$who: mobile data, " +
            WifiState.describe(i.radio, connected = false)
        i.cell && i.wifi -> "$who: Wi-Fi and mobile data both on (the node uses whichever Android picks)"
        i.wifi -> "$who: Wi-Fi"
        else -> "$who: no Wi-Fi or mobile data seen (some other network)"
    }

    sealed class Decision {
        class Go(val setup: String) : Decision()
        class Stop(val status: Status, val reason: String) : Decision()
    }

    /**
     * Null if the target may be handed to the node as the other phone's address: it is the address
     * the other phone sent, it is global, it is not this phone's own address and it is not inside
     * this phone's Wi-Fi networks. Otherwise the reason it is refused.
     */
    fun targetRefusal(target: ByteArray?, peerSent: ByteArray?, mine: V6Msg.Info): String? = when {
        // The first failing check supplies the reason: missing, then not the exact sent address,
        // then not global, then this phone's own address, then inside this phone's Wi-Fi prefixes.
        target == null || peerSent == null -> "the other phone sent no IPv6 address"
        !target.contentEquals(peerSent) -> "the target is not the address the other phone sent"
        !V6.isGlobal(target) -> "the other phone's address is not a public IPv6 address (refused)"
        mine.addr != null && mine.addr.contentEquals(target) ->
            "the other phone sent this phone's own address (refused)"
        inPrefixes(target, mine.wifi64) -> "the other phone's address is inside this phone's Wi-Fi network (refused)"
        else -> null
    }

    /** True if either side reports a usable time for messages. */
    fun messages(mine: V6Msg.Result?, peer: V6Msg.Result?): Boolean =
        mine?.usableMs != null || peer?.usableMs != null

    /**
     * The addresses this node heard the other phone from over IPv6, each marked as the address it
     * gave or another of its addresses. When none of them is the address it gave, the text adds that
     * a firewall tracking exact addresses then blocks its replies. Null if nothing was heard.
     */
    fun heardFrom(given: ByteArray?, heard: List<ByteArray>): String? {
        if (heard.isEmpty()) return null
        // Example: given A, heard [A, B] gives "A (the address it gave), B (another of its
        // addresses)", and no firewall note follows because A was heard.
        val names = heard.joinToString(", ") { a ->
            V6.text(a) + if (given != null && a.contentEquals(given)) " (the address it gave)"
                         else " (another of its addresses)"
        }
        // A null given address counts every heard address as "another", so the firewall note is
        // always added in that case.
        val onlyOthers = given == null || heard.none { it.contentEquals(given) }
        return "this node heard the other phone over IPv6 from: $names" +
            if (onlyOthers) ". The other phone sends from a different IPv6 address than it gave; " +
                "a firewall that tracks exact addresses then blocks its replies" else ""
    }

    /** The per-direction detail lines and the headline status. */
    fun firstPackets(mine: V6Msg.Result?, peer: V6Msg.Result?): Pair<Status, String> {
        val peerReached = mine?.heardMs      // the other node's packet reached this node
        val selfReached = peer?.heardMs      // this node's packet reached the other phone
        val out = buildString {
            append("the other node's packets reached this phone: ")
            append(peerReached?.let { "yes, ${ReportFormat.seconds(it)} after adding it" } ?: "no")
            append("; this node's packets reached the other phone: ")
            append(when {
                peer == null -> "unknown (no answer over Bluetooth)"
                selfReached != null -> "yes, ${ReportFormat.seconds(selfReached)} after it added this phone"
                else -> "no"
            })
        }
        // PASS needs both directions heard; a null peer result leaves selfReached null and so
        // yields FAIL.
        val status = if (peerReached != null && selfReached != null) Status.PASS else Status.FAIL
        return status to out
    }
}
