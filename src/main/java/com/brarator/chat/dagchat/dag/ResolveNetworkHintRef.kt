/*
 * Wraps ChatNode's resolveNetworkHint as a one-argument Function1 bound to one ChatNode, carrying
 * its name and JVM signature.
 */
package com.brarator.chat.dagchat.dag

import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to ChatNode.resolveNetworkHint. */
internal class ResolveNetworkHintRef(receiver: ChatNode) :
    FunctionReferenceImpl(1, receiver, ChatNode::class.java, "resolveNetworkHint", "resolveNetworkHint([B)[B", 0), Function1<ByteArray, Any?> {
    override fun invoke(p1: ByteArray): Any? = (receiver as ChatNode).resolveNetworkHint(p1)
}
