/*
 * Declares the ancestor walk a source runs for a peer's ancestor request.
 */
package com.brarator.sync

/** Produces the ancestors a peer wants: return the IDs of up to [max]
 *  ancestors of [id], walking back, never past [stop]. */
interface IAncestorSource {
    fun ancestorsFor(id: ByteArray, peerHash: ByteArray?, max: Int, stop: List<ByteArray>): List<ByteArray>
}
