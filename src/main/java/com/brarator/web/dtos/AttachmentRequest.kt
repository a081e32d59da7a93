/*
 * Describes one attachment bound from snake_case keys, with size read through longOrNull as a
 * nullable Long. There is no per-instance validate; a list of attachments is checked through
 * validateList in the companion.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class AttachmentRequest(
    val fileId: String?,
    val name: String?,
    val contentType: String?,
    val size: Long?,
) {
    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.AttachmentRequest"

        fun read(o: Binder.Obj): AttachmentRequest = AttachmentRequest(
            fileId = o.string("file_id"),
            name = o.string("name"),
            contentType = o.string("content_type"),
            size = o.longOrNull("size"),
        )

        /**
         * Validates a list of attachments: a null list passes, and each present element's
         * [AttachmentRequest.fileId] is required, reported under the prefix `name[index].`.
         */
        fun validateList(call: Call, name: String, list: List<AttachmentRequest?>?) {
            if (list == null) return
            // The index in the prefix ties a report to one element, e.g. the third item of a list
            // named "attachments" gives the prefix "attachments[2].".
            list.forEachIndexed { i, item ->
                if (item != null) required(call, "${name}[$i].", "FileId", item.fileId)
            }
        }
    }
}
