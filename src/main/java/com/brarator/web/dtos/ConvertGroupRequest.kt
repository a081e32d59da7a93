/*
 * Binds a display name and an optional type for converting a group. Only DisplayName goes through
 * required, with an empty prefix, so a null type passes.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class ConvertGroupRequest(
    val displayName: String?,
    val type: String?,
) {
    fun validate(call: Call) {
        required(call, "", "DisplayName", displayName)
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.ConvertGroupRequest"

        fun read(o: Binder.Obj): ConvertGroupRequest = ConvertGroupRequest(
            displayName = o.string("display_name"),
            type = o.string("type"),
        )
    }
}
