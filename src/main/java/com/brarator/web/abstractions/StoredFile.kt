/*
 * Describes a stored file and writes it to JSON with snake_case keys for the client.
 */
package com.brarator.web.abstractions

import com.brarator.web.WebJson

/**
 * A stored file reference. Its JSON wire form is `file_id, name, content_type, size`.
 */
class StoredFile(
    val fileId: String,
    val name: String,
    val contentType: String = "application/octet-stream",
    /** Size in bytes; `0` when not given. */
    val size: Long = 0L,
) : WebJson.Writable {

    /**
     * Defaults fill in when not given, so a file built from just id and name is written with
     * content type application/octet-stream and size 0.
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
