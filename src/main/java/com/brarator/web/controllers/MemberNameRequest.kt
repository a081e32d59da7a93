/*
 * Request body naming a member: username from "username", and first and last names from
 * "first_name" and "last_name". Validation requires only the username, so either name may be null.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class MemberNameRequest(val username: String?, val firstName: String?, val lastName: String?) {
    fun validate(call: Call) {
        call.required("", "Username", username)
    }

    companion object {
        const val TypeName = "Brarator.Web.Controllers.MemberNameRequest"
        fun read(o: Binder.Obj) = MemberNameRequest(
            username = o.string("username"),
            firstName = o.string("first_name"),
            lastName = o.string("last_name"),
        )
    }
}
