/*
 * Request body with an address read from "address", which validation requires, and a "faster" flag
 * that stays null when boolOrNull yields no value.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class ManualLinkRequest(val address: String?, val faster: Boolean?) {
    fun validate(call: Call) {
        call.required("", "Address", address)
    }

    companion object {
        const val TypeName = "Brarator.Web.Controllers.ManualLinkRequest"
        fun read(o: Binder.Obj) = ManualLinkRequest(
            address = o.string("address"),
            faster = o.boolOrNull("faster"),
        )
    }
}
