/*
 * Binds a user id and an optional network id. Validation checks only UserId with an empty prefix,
 * leaving networkId free to be null.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class CreateDirectRequest(
    val userId: String?,
    val networkId: String?,
) {
    fun validate(call: Call) {
        required(call, "", "UserId", userId)
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.CreateDirectRequest"

        fun read(o: Binder.Obj): CreateDirectRequest = CreateDirectRequest(
            userId = o.string("user_id"),
            networkId = o.string("network_id"),
        )
    }
}
