/*
 * Binds two integers, perms and denied, through int; validate adds no checks, so any pair read
 * from the request is accepted.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class ChannelPermsRequest(
    val perms: Int,
    val denied: Int,
) {
    fun validate(call: Call) {
        // No required fields.
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.ChannelPermsRequest"

        fun read(o: Binder.Obj): ChannelPermsRequest = ChannelPermsRequest(
            perms = o.int("perms"),
            denied = o.int("denied"),
        )
    }
}
