/*
 * Binds a single metered flag from a request object through bool; validate has no checks, so every
 * instance passes.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class ConnectionRequest(
    val metered: Boolean,
) {
    fun validate(call: Call) {
        // No required fields.
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.ConnectionRequest"

        fun read(o: Binder.Obj): ConnectionRequest = ConnectionRequest(
            metered = o.bool("metered"),
        )
    }
}
