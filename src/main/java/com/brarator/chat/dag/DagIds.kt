package com.brarator.chat.dag

import com.brarator.chat.core.id.Id

/**
 * DAG hashes are raw byte arrays; these convert them to and from [Id].
 */
internal object DagIds {
    /**
     * The OrNull variants pass null straight through without calling Id.ofBytes.
     */
    fun toId(hash: ByteArray): Id = Id.ofBytes(hash)
    fun toHash(id: Id): ByteArray = id.bytes
    fun toIdOrNull(hash: ByteArray?): Id? = hash?.let(Id::ofBytes)
    fun toHashOrNull(id: Id?): ByteArray? = id?.bytes
}
