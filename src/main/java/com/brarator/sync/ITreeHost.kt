package com.brarator.sync

/**
 * Tree-authorised sync scope, answered from the host's tree state; the engine
 * stays tree-agnostic.
 */
interface ITreeHost {
    /** [peerHash] is entitled to carry [network]. */
    fun isMember(network: ByteArray, peerHash: ByteArray): Boolean
    /** When we observed a receipt signed by [signer] covering [network], if ever. */
    fun receiptHeardAt(signer: ByteArray, network: ByteArray): Long?
    fun localFlags(): Int
    /** Networks we are a member of. */
    fun treeNetworks(): List<ByteArray>
    /** How costly this peer's link is. */
    fun linkCostOf(peerHash: ByteArray): LinkCost
}
