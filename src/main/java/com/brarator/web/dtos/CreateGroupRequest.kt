/*
 * Binds a list of user ids through stringList, plus an optional network id. Validation hands the
 * whole list to required once and does not check each id.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class CreateGroupRequest(
    val userIds: List<String?>?,
    val networkId: String?,
) {
    fun validate(call: Call) {
        required(call, "", "UserIds", userIds)
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.CreateGroupRequest"

        fun read(o: Binder.Obj): CreateGroupRequest = CreateGroupRequest(
            userIds = o.stringList("user_ids"),
            networkId = o.string("network_id"),
        )
    }
}
