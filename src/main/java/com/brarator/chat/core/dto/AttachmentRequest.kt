package com.brarator.chat.core.dto

/**
 * A reference to a file by [fileId], with optional name, content type, size and [manifest].
 */
data class AttachmentRequest(
    val fileId: String,
    val name: String? = null,
    val contentType: String? = null,
    val size: Long? = null,
    val manifest: String? = null,
)
