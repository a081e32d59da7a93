/*
 * Adapts five plain functions to ITreeHost and forwards each call unchanged. Unless supplied, link
 * cost defaults to LinkCost.Free, flags to 0, and the heard time to -1 for every signer and
 * network.
 */
package com.brarator.sync

/**
 * ITreeHost backed by the supplied functions.
 */
class TreeHost(
    private val networks: () -> List<ByteArray>,
    private val member: (network: ByteArray, peerHash: ByteArray) -> Boolean,
    private val cost: (peerHash: ByteArray) -> LinkCost = { LinkCost.Free },
    private val flags: () -> Int = { 0 },
    private val heard: (signer: ByteArray, network: ByteArray) -> Long? = { _, _ -> -1 },
) : ITreeHost {
    override fun treeNetworks(): List<ByteArray> = networks()
    override fun isMember(network: ByteArray, peerHash: ByteArray): Boolean = member(network, peerHash)
    override fun linkCostOf(peerHash: ByteArray): LinkCost = cost(peerHash)
    override fun localFlags(): Int = flags()
    override fun receiptHeardAt(signer: ByteArray, network: ByteArray): Long? = heard(signer, network)
}
