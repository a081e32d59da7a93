/*
 * Carries the new member role read from the role key. validate records a Role error on the Call
 * when it is null.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class UpdateMemberRoleRequest(
    val role: String?
) {
    fun validate(call: Call) {
        call.required("", "Role", role)
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.UpdateMemberRoleRequest"
        fun read(o: Binder.Obj) = UpdateMemberRoleRequest(o.string("role"))
    }
}
