/*
 * Request body for creating a network. read maps the snake_case JSON keys onto the fields, and
 * validate then checks only the name.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

// Body of the request that creates a network; only the name is required.
class CreateNetworkRequest(
    val name: String?,
    val username: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val ownerQuorum: Boolean = false,
) {
    fun validate(call: Call) {
        // The name is the only field put through required. The username, first and last names may
        // be absent and stay null.
        required(call, "", "Name", name)
    }

    companion object {
        const val TypeName = "Brarator.Web.Controllers.CreateNetworkRequest"

        /**
         * Absent string keys become null. owner_quorum is read through o.bool into a non-null
         * Boolean, which defaults to false in the constructor.
         */
        fun read(o: Binder.Obj): CreateNetworkRequest = CreateNetworkRequest(
            name = o.string("name"),
            username = o.string("username"),
            firstName = o.string("first_name"),
            lastName = o.string("last_name"),
            ownerQuorum = o.bool("owner_quorum"),
        )
    }
}
