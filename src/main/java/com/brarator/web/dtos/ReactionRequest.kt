/*
 * Carries a reaction's emoji read from a request body. validate records an Emoji error on the Call
 * only when it is null.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class ReactionRequest(
    val emoji: String?
) {
    fun validate(call: Call) {
        call.required("", "Emoji", emoji)
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.ReactionRequest"
        fun read(o: Binder.Obj) = ReactionRequest(o.string("emoji"))
    }
}
