package com.brarator.chat.dagchat.dag

/** Per-channel permission bits. CONVERSATION_MEMBER bundles POST, POST_IN_THREAD, CREATE_THREAD
 *  and MODERATE. */
object ChannelPerm {
    const val POST = 1 shl 0
    const val POST_IN_THREAD = 1 shl 1
    const val CREATE_THREAD = 1 shl 2
    const val CONVERSATION_MEMBER = 15
    const val MANAGE_USERS = 1 shl 4
    const val MODERATE = 1 shl 3
    const val MANAGE_INFO = 1 shl 5
    const val DELETE_ARCHIVE = 1 shl 6
    const val OWNER = 1 shl 7
}
