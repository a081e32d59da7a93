/*
 * The fixed pieces of the IPv6 link-local test (section 6): its multicast group ff02::5462:6674,
 * the packet types it takes, the fe80::/10 check and the discovery line of the report.
 */
package com.brarator.android.fieldtest

import java.util.Locale

/** Constants and small checks of [V6LanProbe]. */
internal object V6Lan {
    /** The link-scope group ff02::5462:6674. */
    val GROUP: ByteArray = ByteArray(16).also {
        it[0] = 0xff.toByte()
        it[1] = 0x02
        it[12] = 0x54
        it[13] = 0x62
        it[14] = 0x66
        it[15] = 0x74
    }

    /** 1 hello, 2 ping, 3 pong, 4 done. */
    fun accepted(type: Int): Boolean = type in 1..4

    /** True for a 16-byte address in fe80::/10. */
    fun isLinkLocal(a: ByteArray?): Boolean =
        a != null && a.size == 16 && (a[0].toInt() and 0xff) == 0xfe && (a[1].toInt() and 0xc0) == 0x80

    /** How the other kit was found: on which interface, after how long, with how many hellos. */
    fun discoveryText(iface: String, seconds: Double, hellos: Int): String =
        String.format(Locale.ROOT, "the other kit was heard on %s after %.1f s (%d hello(s) received)", iface, seconds, hellos)
}
