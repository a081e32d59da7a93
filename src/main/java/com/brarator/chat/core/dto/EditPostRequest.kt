/*
 * Holds a post's replacement message, with attachments null when not given.
 */
package com.brarator.chat.core.dto

data class EditPostRequest(
    val message: String,
    val attachments: List<AttachmentRequest>? = null
)
