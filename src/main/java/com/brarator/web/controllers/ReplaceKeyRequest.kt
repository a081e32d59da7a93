/*
 * Request body holding a username read from the bound object; validate adds no checks, so null
 * passes.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call

class ReplaceKeyRequest(val username: String?) {
    companion object {
        const val TypeName = "Brarator.Web.Controllers.ReplaceKeyRequest"
        fun read(o: Binder.Obj) = ReplaceKeyRequest(o.string("username"))
    }
    fun validate(call: Call) {}
}
