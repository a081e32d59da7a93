/*
 * Immutable file attachment record; every field has a default, so it can be built empty.
 */
package com.brarator.chat.core.model

data class Attachment(
    val fileId: String = "", val name: String = "",
    val contentType: String = "application/octet-stream", val size: Long = 0L,
    val manifest: String? = null,
)
