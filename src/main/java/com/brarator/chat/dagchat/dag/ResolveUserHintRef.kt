/*
 * Wraps ChatNode's resolveUserHint as a Function1 bound to one ChatNode, carrying its name and JVM
 * signature.
 */
package com.brarator.chat.dagchat.dag

import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to ChatNode.resolveUserHint. */
internal class ResolveUserHintRef(receiver: ChatNode) :
    FunctionReferenceImpl(1, receiver, ChatNode::class.java, "resolveUserHint", "resolveUserHint([B)[B", 0), Function1<ByteArray, Any?> {
    override fun invoke(p1: ByteArray): Any? = (receiver as ChatNode).resolveUserHint(p1)
}
