/*
 * Request body for POST api/join: the invite link, read from the "link" field. Validation requires
 * it under the name "Link".
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class JoinRequest(val link: String?) {
    fun validate(call: Call) {
        call.required("", "Link", link)
    }

    companion object {
        const val TypeName = "Brarator.Web.Controllers.JoinRequest"
        fun read(o: Binder.Obj) = JoinRequest(
            link = o.string("link"),
        )
    }
}
