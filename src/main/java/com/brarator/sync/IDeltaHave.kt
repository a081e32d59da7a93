package com.brarator.sync

/** Opt-in extension: a source that can advertise what CHANGED instead of
 *  its whole catalogue once the peer has heard the catalogue in full. */
interface IDeltaHave {
    /** Bodies whose clock CHANGED since we last sent [peerHash];
     *  empty ⇒ send NOTHING. A null [peerHash] leaves the watermark untouched. */
    fun buildDelta(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)?): List<ByteArray>

    /** Mark [peerHash] as informed about our whole catalogue, re-anchoring
     *  the watermark. */
    fun noteFull(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)?)
}
