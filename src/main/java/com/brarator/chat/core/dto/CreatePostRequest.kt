/*
 * Carries the fields for creating a post. Every field has a default, with message empty and the
 * rest null, so all of them may be omitted.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

data class CreatePostRequest(
    val id: Id? = null,
    val message: String = "",
    val rootId: Id? = null,
    val inlineReplyTo: Id? = null,
    val previousPostIds: List<Id>? = null,
    val attachments: List<AttachmentRequest>? = null
)
