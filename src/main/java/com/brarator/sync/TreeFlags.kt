/*
 * Combines the connection settings and the current link role into a bit set, computed fresh on
 * every local() call. For example, an unmetered connection on mains in the Normal role gives 4
 * (Bridge), and a metered connection in the Sleeping role gives 3. Bridge is never set together
 * with Metered.
 */
package com.brarator.sync

import com.brarator.net.ConnectionSettings
import com.brarator.protocol.LinkProfile
import com.brarator.protocol.TreeRole

/** Flag bits this node advertises in tree messages, derived from the connection settings and the
 *  current link profile role.
 */
object TreeFlags {
    /** The connection is metered. */
    const val Metered = 1

    /** The local role is Sleeping. */
    const val Sleeping = 2

    /** On mains power, not metered, and in the Normal role. */
    const val Bridge = 4

    /** The local role is LoRa. */
    const val LowBandwidth = 8

    /** Snapshot of the local flag bits. */
    fun local(): Int {
        val metered = ConnectionSettings.metered
        val role = LinkProfile.current.role
        return (if (role == TreeRole.Sleeping) Sleeping else 0) or
            (if (metered) Metered else 0) or
            (if (ConnectionSettings.onMains && !metered && role == TreeRole.Normal) Bridge else 0) or
            (if (role == TreeRole.LoRa) LowBandwidth else 0)
    }
}
