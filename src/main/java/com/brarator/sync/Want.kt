/*
 * Requests either a whole payload or listed chunk indices. withAncestors returns a copy with an
 * ask attached and leaves the original unchanged.
 */
package com.brarator.sync

/** A want: an id, optionally narrowed to chunk indices. `indices` null = the whole payload, which
 *  may also carry an ancestor ask. The wire codec lives in SyncWire.
 */
class Want(val id: ByteArray, val indices: List<Int>?, val ancestors: AncestorAsk? = null) {

    fun withAncestors(ask: AncestorAsk?): Want = Want(id, indices, ask)

}
