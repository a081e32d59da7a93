/*
 * Integer channel type codes, with helpers mapping a code to the network permission bit it needs,
 * to whether it is a one-to-one or group conversation, and to a display name.
 */
package com.brarator.dag

object DagChannelKind {
    const val Dm             = 0
    const val Gm             = 1
    const val Private        = 2
    const val Public         = 3

    /** Channel type → required network permission bit. */
    fun requiredNetworkPerm(channelType: Int): Int = when (channelType) {
        Dm      -> 1
        Gm      -> 2
        Private -> 4
        Public  -> 8
        else    -> 128
    }

    /** True iff channelType is a person-to-person conversation
     *  (DM or GM). */
    fun isConversation(channelType: Int): Boolean =
        channelType == Dm || channelType == Gm

    /**
     * Codes outside 0–3 give "unknown" and never throw.
     */
    fun name(channelType: Int): String = when (channelType) {
        Dm      -> "DM"
        Gm      -> "GM"
        Private -> "private"
        Public  -> "public"
        else    -> "unknown"
    }
}
