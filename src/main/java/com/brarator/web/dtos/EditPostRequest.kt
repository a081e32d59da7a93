/*
 * Carries an edited post's message and attachments from a request body. validate records a Message
 * error for a null message, then passes the attachments to AttachmentRequest.validateList.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class EditPostRequest(
    val message: String?,
    val attachments: List<AttachmentRequest?>?
) {
    fun validate(call: Call) {
        call.required("", "Message", message)
        AttachmentRequest.validateList(call, "Attachments", attachments)
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.EditPostRequest"
        /**
         * Each attachment object is built by AttachmentRequest.read.
         */
        fun read(o: Binder.Obj) = EditPostRequest(o.string("message"),
            o.objectList("attachments", "Brarator.Web.Dtos.AttachmentRequest") { AttachmentRequest.read(this) })
    }
}
