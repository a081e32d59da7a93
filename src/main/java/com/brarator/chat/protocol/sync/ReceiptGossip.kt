package com.brarator.chat.protocol.sync

/**
 * Source and sink of receipts exchanged between nodes.
 */
interface ReceiptGossip {
    /** Every receipt this node currently holds. */
    fun localReceipts(): List<ByteArray>

    /** Called when a receipt arrives. */
    fun onReceipt(bytes: ByteArray)
}
