/*
 * Reads custom_status from a request body into customStatus, which must be non-null.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

/** Custom status text to set. */
class SetStatusRequest(
    val customStatus: String?
) {
    /**
     * A null status adds the CustomStatus error. An empty string still passes, since required
     * checks only for null.
     */
    fun validate(call: Call) {
        call.required("", "CustomStatus", customStatus)
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.SetStatusRequest"
        fun read(o: Binder.Obj) = SetStatusRequest(o.string("custom_status"))
    }
}
