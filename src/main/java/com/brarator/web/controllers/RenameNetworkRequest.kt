/*
 * Request body for renaming a network: read takes display_name from the bound object, and validate
 * records DisplayName as required.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class RenameNetworkRequest(val displayName: String?) {
    companion object {
        const val TypeName = "Brarator.Web.Controllers.RenameNetworkRequest"
        fun read(o: Binder.Obj) = RenameNetworkRequest(o.string("display_name"))
    }
    fun validate(call: Call) { call.required("", "DisplayName", displayName) }
}
