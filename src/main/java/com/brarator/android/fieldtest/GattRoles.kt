/*
 * Picks a connection role from our id and the peer's through Roles, and reads a peer id from
 * advert data.
 */
package com.brarator.android.fieldtest

object GattRoles {

    /** The key scans look for. */
    const val SCAN_KEY = "E"

    enum class Role { CLIENT, SERVER, UNKNOWN }

    /**
     * Who a connection makes client, per [Roles.isInitiator]. UNKNOWN when the peer is not known.
     */
    fun decide(mine: String, peer: String?): Role = when (peer?.let { Roles.isInitiator(mine, it) }) {
        true -> Role.CLIENT
        false -> Role.SERVER
        null -> Role.UNKNOWN
    }

    /**
     * The peer id carried in 4 bytes of advert data, or null when the data is missing, the id
     * is invalid or the id is our own.
     */
    fun peerIdFromAdvert(data: ByteArray?, mine: String): String? {
        // Only exactly 4 bytes are decoded. Ids that fail Roles.isValid, or that equal our own id,
        // give null.
        if (data == null || data.size != 4) return null
        val id = Roles.idOf(data)
        return id.takeIf { Roles.isValid(it) && it != mine }
    }
}
