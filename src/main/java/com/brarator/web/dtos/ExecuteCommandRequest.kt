/*
 * Carries a command and its channel, read from channel_id and command.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class ExecuteCommandRequest(
    val channelId: String?,
    val command: String?
) {
    /**
     * Only command is required; a null channelId adds no error.
     */
    fun validate(call: Call) {
        call.required("", "Command", command)
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.ExecuteCommandRequest"
        fun read(o: Binder.Obj) = ExecuteCommandRequest(o.string("channel_id"), o.string("command"))
    }
}
