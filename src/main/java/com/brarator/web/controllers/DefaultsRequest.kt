/*
 * Request body holding one integer, perms, read from the "perms" key. validate adds no checks.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call

// Body carrying a set of default permissions.
class DefaultsRequest(
    val perms: Int,
) {
    fun validate(call: Call) {
    }

    companion object {
        const val TypeName = "Brarator.Web.Controllers.DefaultsRequest"

        fun read(o: Binder.Obj): DefaultsRequest = DefaultsRequest(
            perms = o.int("perms"),
        )
    }
}
