/*
 * Request body naming a new root; read takes new_root, and validate records NewRoot as required.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class RootVoteRequest(val newRoot: String?) {
    companion object {
        const val TypeName = "Brarator.Web.Controllers.RootVoteRequest"
        fun read(o: Binder.Obj) = RootVoteRequest(o.string("new_root"))
    }
    fun validate(call: Call) { call.required("", "NewRoot", newRoot) }
}
