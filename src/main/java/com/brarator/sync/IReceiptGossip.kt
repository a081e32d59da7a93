/*
 * Declares receipt gossip: choosing TipReceipts to serve a peer, absorbing a peer's receipt, and
 * signing a round.
 */
package com.brarator.sync

/** Receipt gossip: serving receipts we hold, absorbing peers', and
 *  signing our own. */
interface IReceiptGossip {
    fun receiptsFor(peerHash: ByteArray?, scope: (ByteArray) -> Boolean, fresh: Boolean): List<TipReceipt>
    fun onReceipt(receipt: TipReceipt, fromPeer: ByteArray?)
    fun signRound()
}
