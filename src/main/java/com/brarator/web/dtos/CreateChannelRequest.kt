/*
 * Binds a new channel's name, purpose, type and network id from snake_case keys; network_id maps
 * to networkId.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class CreateChannelRequest(
    val name: String?,
    val purpose: String?,
    val type: String?,
    val networkId: String?,
) {
    fun validate(call: Call) {
        // Only Name is checked, so purpose, type and networkId may still be null after validation.
        required(call, "", "Name", name)
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.CreateChannelRequest"

        fun read(o: Binder.Obj): CreateChannelRequest = CreateChannelRequest(
            name = o.string("name"),
            purpose = o.string("purpose"),
            type = o.string("type"),
            networkId = o.string("network_id"),
        )
    }
}
