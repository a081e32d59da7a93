/*
 * Admits one client per run. hello binds the first address that presents the peer id, isClient
 * then checks later traffic against that address, and linked and otherLinks count connections from
 * other addresses. All state is guarded by the instance lock, and the two public fields are also
 * volatile so they can be read without it.
 */
package com.brarator.android.fieldtest

/**
 * Who is allowed to talk to this device's server: the first hello that names the run's peer id
 * binds its source address as the client; hellos from other addresses, or naming another id,
 * are refused and counted. The client is never unbound.
 */
class ServerGate(private val peerId: String) {
    init {
        // Construction throws IllegalArgumentException when peerId does not pass Roles.isValid.
        require(Roles.isValid(peerId))
    }

    /** The verified client's source address; null until a hello binds one. */
    @Volatile
    var client: String? = null
        private set

    /** Hellos refused so far. */
    @Volatile
    var refusedHellos: Int = 0
        private set

    /** Distinct source addresses seen holding a connection (at most 16). */
    private val linked = LinkedHashSet<String>()

    /**
     * Handles one hello. Returns false (refused) when the address is missing, the id is not the
     * peer's, or a different address is already bound; every refusal is counted.
     */
    @Synchronized
    fun hello(address: String?, id: String?): Boolean {
        if (address == null || id != peerId) {
            refusedHellos++
            return false
        }
        val bound = client
        return when {
            bound == null -> {
                client = address
                true
            }

            // A repeat hello from the bound address is accepted again and is not counted as a
            // refusal.
            bound == address -> true

            else -> {
                refusedHellos++
                false
            }
        }
    }

    @Synchronized
    fun isClient(address: String?): Boolean = address != null && address == client

    /** Records an address holding a connection, up to 16 of them. */
    @Synchronized
    fun linked(address: String?) {
        // Duplicates do not grow the set, and once 16 distinct addresses are held, new ones are
        // dropped.
        if (address != null && linked.size < 16) linked.add(address)
    }

    /** Recorded links that are not the client's. */
    @Synchronized
    fun otherLinks(): Int = linked.count { it != client }
}
