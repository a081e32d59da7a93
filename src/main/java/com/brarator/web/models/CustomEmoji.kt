/*
 * Names a custom emoji and its file and writes them as a snake_case JSON object; networkId
 * defaults to null and is passed to prop unchanged.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

data class CustomEmoji(
    val name: String,
    val fileId: String,
    val networkId: String? = null,
) : WebJson.Writable {
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("name", name)
            .prop("file_id", fileId)
            .prop("network_id", networkId)
            .endObject()
    }
}
