/*
 * Carries profile fields read from a request body. first_name, last_name, avatar_file_id and
 * username map onto nullable properties.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class UpdateProfileRequest(
    val firstName: String?,
    val lastName: String?,
    val avatarFileId: String?,
    val username: String? = null) {
    /**
     * Adds no errors, so every field may be null. username also defaults to null when the object
     * is built in code.
     */
    fun validate(call: Call) {
    }
    companion object {
        const val TypeName = "Brarator.Web.Dtos.UpdateProfileRequest"
        fun read(o: Binder.Obj) = UpdateProfileRequest(o.string("first_name"), o.string("last_name"), o.string("avatar_file_id"),
            o.string("username"))
    }
}
