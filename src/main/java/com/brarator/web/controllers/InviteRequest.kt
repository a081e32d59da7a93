/*
 * Invite request body with a nullable permissions integer and optional username, first and last
 * names, read from snake_case keys.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call

class InviteRequest(
    val perms: Int?,
    val username: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
) {
    fun validate(call: Call) {
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Controllers.InviteRequest"
        /**
         * perms is read with intOrNull to match its nullable type, while the name fields are read
         * with string.
         */
        fun read(o: Binder.Obj): InviteRequest =
            InviteRequest(o.intOrNull("perms"), o.string("username"), o.string("first_name"), o.string("last_name"))
    }
}
