package com.brarator.chat.dagchat.dag

/* Channel kinds; DM and GM are conversations. */
object DagChannelKind {
    const val DM = 0
    const val GM = 1
    const val PRIVATE = 2
    const val PUBLIC = 3

    fun isConversation(type: Int) = type == DM || type == GM

    // Network-wide permission bit required for a channel of the given kind; unknown kinds need 128.
    fun requiredNetworkPerm(type: Int): Int = when (type) {
        DM -> 1
        GM -> 2
        PRIVATE -> 4
        PUBLIC -> 8
        else -> 128
    }
}
