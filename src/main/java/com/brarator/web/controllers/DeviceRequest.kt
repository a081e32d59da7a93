/*
 * Body shared by the device-management routes. Each route reads only what it needs: the base64
 * device text, the confirm flag or the name.
 */
package com.brarator.web.controllers

import com.brarator.web.Binder
import com.brarator.web.Call

// The device-management page posts a device key (and, for confirm, the answer).
class DeviceRequest(
    val device: String?,
    val confirm: Boolean,
    val name: String?,
) {
    /**
     * Nothing is checked here, because DevicesController decodes and length-checks the device key
     * itself.
     */
    fun validate(call: Call) {
    }

    companion object {
        const val TypeName = "Brarator.Web.Controllers.DevicesController+DeviceRequest"

        fun read(o: Binder.Obj): DeviceRequest = DeviceRequest(
            device = o.string("device"),
            confirm = o.bool("confirm"),
            name = o.string("name"),
        )
    }
}
