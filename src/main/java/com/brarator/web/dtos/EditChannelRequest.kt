/*
 * Carries a channel edit read from a request body. Only display_name is required; purpose and the
 * three settings may be null.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

/** Edit-a-channel payload. */
class EditChannelRequest(
    val displayName: String?,
    val purpose: String?,
    val everyoneCanPost: Boolean? = null,
    val mandatory: Boolean? = null,
    val defaultPerms: Int? = null
) {
    /**
     * purpose, everyoneCanPost, mandatory and defaultPerms are not checked here.
     */
    fun validate(call: Call) {
        call.required("", "DisplayName", displayName)
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.EditChannelRequest"
        /**
         * The constructor's null defaults also let code build this without the three settings.
         */
        fun read(o: Binder.Obj) = EditChannelRequest(
            o.string("display_name"), o.string("purpose"),
            o.boolOrNull("everyone_can_post"), o.boolOrNull("mandatory"),
            o.intOrNull("default_perms"))
    }
}
