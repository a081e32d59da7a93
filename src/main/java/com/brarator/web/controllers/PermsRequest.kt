/*
 * Binds a request body into a required perms integer and an optional denied integer, read by name
 * through Binder, and validate adds no checks.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call

// Request body with a member's perm bitmask and an optional denied value.
class PermsRequest(
    val perms: Int,
    val denied: Int? = null
) {
    fun validate(call: Call) {}

    companion object {
        const val TypeName = "Brarator.Web.Controllers.PermsRequest"

        fun read(o: Binder.Obj) = PermsRequest(
            perms = o.int("perms"),
            denied = o.intOrNull("denied")
        )
    }
}
