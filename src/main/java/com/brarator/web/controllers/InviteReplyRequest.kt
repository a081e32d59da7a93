/*
 * Reply to an invite. The code comes from "code" and is required as Code, and confirm comes from
 * "confirm". The false default applies only when the constructor is called directly.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class InviteReplyRequest(val code: String?, val confirm: Boolean = false) {
    fun validate(call: Call) {
        required(call, "", "Code", code)
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Controllers.InviteReplyRequest"
        fun read(o: Binder.Obj): InviteReplyRequest = InviteReplyRequest(o.string("code"), o.bool("confirm"))
    }
}
