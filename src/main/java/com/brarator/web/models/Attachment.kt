/*
 * Carries a file's id, name, MIME type and byte size, and writes them as one JSON object with
 * snake_case keys.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

/** A message attachment reference. */
data class Attachment(
    val fileId: String,
    val name: String,
    val contentType: String = "application/octet-stream",
    val size: Long = 0,
) : WebJson.Writable {

    /**
     * Keys are always written in this order, with the defaults used when only id and name are
     * given.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("file_id", fileId)
            .prop("name", name)
            .prop("content_type", contentType)
            .prop("size", size)
            .endObject()
    }
}
