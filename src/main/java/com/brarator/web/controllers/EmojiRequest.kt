/*
 * Request body holding a file id, read from "file_id" and reported as FileId when it is missing.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class EmojiRequest(val fileId: String?) {
    fun validate(call: Call) {
        required(call, "", "FileId", fileId)
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Controllers.EmojiRequest"
        fun read(o: Binder.Obj): EmojiRequest = EmojiRequest(o.string("file_id"))
    }
}
