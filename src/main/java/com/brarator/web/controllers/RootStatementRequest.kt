/*
 * Request body pairing a statement with a new root public key; read takes statement and
 * new_root_public_key, and only Statement is required.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class RootStatementRequest(val statement: String?, val newRootPublicKey: String?) {
    companion object {
        const val TypeName = "Brarator.Web.Controllers.RootStatementRequest"
        fun read(o: Binder.Obj) = RootStatementRequest(o.string("statement"), o.string("new_root_public_key"))
    }
    fun validate(call: Call) { call.required("", "Statement", statement) }
}
