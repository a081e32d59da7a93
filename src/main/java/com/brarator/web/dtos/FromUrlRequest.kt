/*
 * Carries a single url read from a request body. validate adds a Url error only when it is null
 * and makes no format check.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class FromUrlRequest(
    val url: String?,
) {
    fun validate(call: Call) {
        call.required("", "Url", url)
    }

    companion object {
        const val TypeName = "Brarator.Web.Dtos.FromUrlRequest"
        fun read(o: Binder.Obj) = FromUrlRequest(
            o.string("url"),
        )
    }
}
