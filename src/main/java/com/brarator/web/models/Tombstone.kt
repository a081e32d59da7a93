/*
 * Writes a deletion marker as an object of exactly kind, id and update_seq. The update_seq is zero
 * unless the caller supplies one.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

/**
 * Deletion marker: the kind and id of the removed record plus its update sequence.
 */
data class Tombstone(
    val kind: String,
    val id: String,
    val updateSeq: Long = 0L,
) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        out.beginObject().prop("kind", kind).prop("id", id).prop("update_seq", updateSeq).endObject()
    }
}
