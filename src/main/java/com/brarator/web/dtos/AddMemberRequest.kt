/*
 * Binds a member's user id and an optional role from the snake_case keys user_id and role.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class AddMemberRequest(
    val userId: String?,
    val role: String?,
) {
    fun validate(call: Call) {
        // Only UserId goes through required, with an empty prefix, so a null role still passes
        // validation.
        required(call, "", "UserId", userId)
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.AddMemberRequest"

        fun read(o: Binder.Obj): AddMemberRequest = AddMemberRequest(
            userId = o.string("user_id"),
            role = o.string("role"),
        )
    }
}
