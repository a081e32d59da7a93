/*
 * Binds and validates the add-peer body: reads address and label from the bound object and
 * requires an address.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

/**
 * Body for adding a network peer.
 *
 * @property address the peer address to dial.
 * @property label an optional display label for this peer.
 */
class AddPeerRequest(val address: String?, val label: String?) {
    companion object {
        const val TypeName = "Brarator.Web.Controllers.AddPeerRequest"
        fun read(o: Binder.Obj) = AddPeerRequest(o.string("address"), o.string("label"))
    }

    /**
     * Reports a missing address under the Address name at the empty path, leaving label optional.
     */
    fun validate(call: Call) {
        call.required("", "Address", address)
    }
}
