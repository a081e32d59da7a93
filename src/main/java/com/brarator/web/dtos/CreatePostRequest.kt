/*
 * Carries a new post read from a request body. read maps snake_case keys such as root_id and
 * inline_reply_to onto nullable properties, and builds each attachment object through
 * AttachmentRequest.read.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

/** Create-a-post payload. */
class CreatePostRequest(
    val message: String?,
    val rootId: String?,
    val inlineReplyTo: String?,
    val clientId: String?,
    val attachments: List<AttachmentRequest?>?
) {
    /**
     * Errors are recorded on the Call instead of thrown. Only message is required, so rootId,
     * inlineReplyTo and clientId may all be null.
     */
    fun validate(call: Call) {
        call.required("", "Message", message)
        AttachmentRequest.validateList(call, "Attachments", attachments)
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.CreatePostRequest"
        fun read(o: Binder.Obj) = CreatePostRequest(
            o.string("message"), o.string("root_id"), o.string("inline_reply_to"),
            o.string("client_id"),
            o.objectList("attachments", "Brarator.Web.Dtos.AttachmentRequest") {
                AttachmentRequest.read(this)
            })
    }
}
