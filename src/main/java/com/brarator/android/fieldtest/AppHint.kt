/*
 * Builds the plain-text hint shown to a tester. general gives fixed instructions for forcing a
 * link by hand. measured names each phone's address and says whether its router kept the port in
 * this run.
 */
package com.brarator.android.fieldtest

/**
 * Text telling the reader how to try the same link with the app itself.
 */
object AppHint {

    const val TITLE = "TRY IT IN THE APP (section I)"

    /** The short form of the hint, for places with no room for the paragraph. */
    const val FACT: String = "try it in the app"

    /** The standing paragraph: what to do in the app to try the same link. */
    fun general(): String =
        "To try the same thing with the real app: on the phone with mobile data, " +
            "turn Wi-Fi OFF (keep mobile data on). On BOTH phones open " +
            "Linkora > Connections, scroll to \"Force a link\", and type the " +
            "OTHER phone's public address (each phone shows its own under " +
            "\"Your public address\"). The phone whose router keeps its port " +
            "shows its address with a port (like 203.0.113.7:54345): type " +
            "it WITH the port on the other phone. Then press Go on both phones " +
            "at about the same time. The phone that keeps its port tries every " +
            "port of the other; the other only knocks on that one port."

    /** What this run measured for each phone, ending with the note that the port
     *  is to be taken from the app's screen. */
    fun measured(myIp: ByteArray?, myMapping: String, peerIp: ByteArray?, peerMapping: String): String {
        // Only the lowercase mappings "independent" and "dependent" are recognised. Anything else,
        // including the uppercase forms, gets the not-known note.
        fun who(ip: ByteArray?, mapping: String): String {
            // A null address prints as "unknown address"; otherwise V4.text formats the bytes.
            val addr = ip?.let { V4.text(it) } ?: "unknown address"
            val keeps = when (mapping) {
                "INDEPENDENT".lowercase() ->
                    " (its router keeps the port: give it WITH the port)"
                "DEPENDENT".lowercase() ->
                    " (its router changes the port: give it without one)"
                else -> " (not known whether its router keeps the port)"
            }
            return addr + keeps
        }
        // The closing sentence sends the reader to the app's own screen for the port, since the
        // app makes its own connection.
        return "Measured in this run: this phone ${who(myIp, myMapping)}; " +
            "the other phone ${who(peerIp, peerMapping)}. " +
            "The app uses its own connection, so take the port from the app's " +
            "screen, not from this report."
    }
}
