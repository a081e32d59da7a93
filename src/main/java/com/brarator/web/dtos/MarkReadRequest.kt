/*
 * Carries the post id to mark read up to, read from up_to_post_id.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class MarkReadRequest(
    val upToPostId: String?
) {
    /**
     * Adds no errors, so a null upToPostId passes validation.
     */
    fun validate(call: Call) {
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.MarkReadRequest"
        fun read(o: Binder.Obj) = MarkReadRequest(o.string("up_to_post_id"))
    }
}
