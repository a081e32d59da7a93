package com.brarator.chat.protocol

/**
 * A peer record: identity hash, current public keys, tips and endpoints.
 */
data class PeerRecord(
    val userHash: ByteArray,
    /** Current UOV public key. */
    var uovPub: ByteArray,
    var mceliecePub: ByteArray,
    /** Timestamp of the current McEliece public key. */
    var mcelieceKeyTs: Long = 0L,
    val tips: MutableMap<String, Tip> = HashMap(),
    val v4: MutableList<Endpoint4> = ArrayList(),
    val v6: MutableList<String> = ArrayList(),
)
