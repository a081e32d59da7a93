/*
 * Decides from nearby devices' ads whether this device joins a group, opens one, waits for a peer
 * to open one, or does nothing, and whether its current group should move into another. plan and
 * mergeInto each narrow the peer list by their own rule, then hand it to bestGroup for the shared
 * filters and ranking. Nothing is kept between calls, so each answer depends only on its
 * arguments.
 */
package com.brarator.android

/**
 * Who joins whose group, and when a group should stand down into a bigger one.
 * Pure decision rules, with no radio access.
 */
object WifiDirectRoles {

    /** What this device should do, given what it can currently see. */
    sealed class Plan {
        /** Somebody else is already the group owner. Ask to join them. */
        class Join(val owner: WifiDirectAd) : Plan()
        /** This device has the lowest nonce among the idle devices and should open a group. */
        object Own : Plan()
        /** Another idle device has a lower nonce and will open a group. Step aside. */
        class Wait(val ownerNonce: String) : Plan()
        /** Nothing to do yet. */
        object Nothing : Plan()
    }

    /**
     * What to do next.
     * [usable] is asked about each candidate group's separator; groups it
     * rejects are not joined.
     */
    fun plan(
        myNonce: String,
        peers: Collection<WifiDirectAd>,
        ignoredNonces: Set<String>,
        ignoredGroups: Set<String>,
        usable: (String) -> Boolean = { true }
    ): Plan {
        // Our own ad and ignored devices are dropped before both the join step and the idle-nonce
        // step, so neither can choose them.
        val visible = peers.filter {
            it.nonce != myNonce && it.nonce !in ignoredNonces
        }
        // Joining an existing group always wins over opening one; needFree of 1 means only this
        // device must fit, and a null group id excludes nothing.
        bestGroup(visible, ignoredGroups, myGroupId = null, needFree = 1, usable)?.let {
            return Plan.Join(it)
        }
        val idle = visible.filter { it.group == null }
        if (idle.isEmpty()) return Plan.Nothing
        // Only ungrouped devices compete, and the one compareHex ranks lowest is expected to open
        // the group.
        val lowest = idle.minWith { a, b -> WifiDirectCodes.compareHex(a.nonce, b.nonce) }
        val cmp = WifiDirectCodes.compareHex(myNonce, lowest.nonce)
        return when {
            // A tie gives Nothing rather than Own, so neither side opens a group on the strength
            // of it.
            cmp == 0 -> Plan.Nothing
            cmp < 0 -> Plan.Own
            else -> Plan.Wait(lowest.nonce)
        }
    }

    /**
     * Should the group we are in dissolve into another one we can see?
     * Only ever toward a group that has room for us and more people in it,
     * with a group-id tiebreak so two equal groups cannot each decide the
     * other one is the one to leave.
     */
    fun mergeInto(
        myGroupId: String,
        myClients: Int,
        peers: Collection<WifiDirectAd>,
        ignoredGroups: Set<String>,
        usable: (String) -> Boolean = { true }
    ): WifiDirectAd? {
        val candidates = peers.filter { p ->
            val g = p.group ?: return@filter false
            if (g.id == myGroupId) return@filter false
            // For example, with 2 clients of our own, a group of 3 qualifies, and a group of 2
            // qualifies only if its id ranks below ours, so only one of two equal groups moves.
            g.clients > myClients ||
                (g.clients == myClients &&
                    WifiDirectCodes.compareHex(g.id, myGroupId) < 0)
        }
        // myClients + 1 asks for room for every current client plus this device, so 2 clients need
        // 3 free slots.
        return bestGroup(candidates, ignoredGroups, myGroupId, myClients + 1, usable)
    }

    private fun bestGroup(
        peers: Collection<WifiDirectAd>,
        ignoredGroups: Set<String>,
        myGroupId: String?,
        needFree: Int,
        usable: (String) -> Boolean
    ): WifiDirectAd? {
        val groups = peers.filter { it.group != null }
        // A name advertised by more than one group is ambiguous to join,
        // so only groups with a unique name are candidates.
        val nameCount = groups.groupingBy { it.group!!.name() }.eachCount()
        // Candidates are ranked by most clients, and equal counts fall back to the lowest id, so
        // devices given the same ads pick the same group.
        return groups
            .filter {
                val g = it.group!!
                g.id != myGroupId && g.free >= needFree &&
                    g.id !in ignoredGroups && usable(g.separator) &&
                    nameCount[g.name()] == 1
            }
            .sortedWith { a, b ->
                val byClients = b.group!!.clients.compareTo(a.group!!.clients)
                if (byClients != 0) byClients
                else WifiDirectCodes.compareHex(a.group!!.id, b.group!!.id)
            }
            .firstOrNull()
    }
}
