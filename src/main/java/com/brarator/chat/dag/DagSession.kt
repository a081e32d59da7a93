package com.brarator.chat.dag

import com.brarator.chat.core.Session
import com.brarator.chat.core.id.Id
import com.brarator.chat.dagchat.dag.ChatNode

/**
 * [Session] whose current user id is the node's own user hash.
 */
internal class DagSession(node: ChatNode) : Session {
    /**
     * This is read once at construction, so later changes to myUserHash are not reflected.
     */
    override val currentUserId: Id = DagIds.toId(node.myUserHash)
}
