/*
 * Records the single peer phone this kit talks to. The first valid test id latches, and later
 * sightings must match it.
 */
package com.brarator.android.fieldtest

import java.util.Collections

/**
 * What we know about the other phone: its test id, its LAN and P2P addresses,
 * and the paths it has been seen via.
 */
internal class PeerInfo {
    @Volatile
    var id: String? = null

    @Volatile
    var lanIp: String? = null

    @Volatile
    var p2pIp: String? = null

    val seenVia: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Returns false for an invalid id or a conflicting id, and leaves the stored id unchanged in
     * both cases. Each new path is logged only the first time it is added.
     */
    fun saw(peerId: String, via: String): Boolean {
        if (!Roles.isValid(peerId)) return false
        val known = id
        if (known != null && known != peerId) {
            Kit.log("WARNING: a second test id $peerId seen via $via (first was $known); is a third phone running the kit?")
            return false
        }
        id = peerId
        if (seenVia.add(via)) Kit.log("peer $peerId seen via $via")
        return true
    }
}
