/*
 * Wraps ChatNode's openConversationPayload as a two-argument Function2 bound to one ChatNode.
 * FunctionReferenceImpl carries the name and JVM signature for reflection.
 */
package com.brarator.chat.dagchat.dag

import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to ChatNode.openConversationPayload. */
internal class OpenConversationPayloadRef(receiver: ChatNode) :
    FunctionReferenceImpl(2, receiver, ChatNode::class.java, "openConversationPayload", "openConversationPayload(Lcom/brarator/chat/dagchat/dag/DagPayloadEnvelope;[B)Ljava/lang/String;", 0),
    Function2<DagPayloadEnvelope, ByteArray, Any?> {
    /**
     * The receiver is cast back to ChatNode on each call.
     */
    override fun invoke(p1: DagPayloadEnvelope, p2: ByteArray): Any? =
        (receiver as ChatNode).openConversationPayload(p1, p2)
}
