/*
 * Request body for a root-signing action; read maps snake_case keys such as owner_quorum and the
 * owners list onto the constructor.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.dtos.required

class RootSignRequest(
    val seed: String?,
    val action: String?,
    val owners: List<String?>? = null,
    val old: String? = null,
    val new: String? = null,
    val ownerQuorum: Boolean? = null) {
    companion object {
        const val TypeName = "Brarator.Web.Controllers.RootSignRequest"
        fun read(o: Binder.Obj) = RootSignRequest(
            o.string("seed"), o.string("action"), o.stringList("owners"),
            o.string("old"), o.string("new"), o.boolOrNull("owner_quorum"))
    }
    /**
     * Only seed and action are required; owners, old, new and ownerQuorum may all be null.
     */
    fun validate(call: Call) {
        call.required("", "Seed", seed)
        call.required("", "Action", action)
    }
}
