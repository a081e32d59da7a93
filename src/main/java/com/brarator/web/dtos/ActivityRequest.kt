/*
 * Binds an optional activity string from a request object; validate adds no checks, so every
 * instance passes, including a null activity.
 */
package com.brarator.web.dtos

import com.brarator.web.Binder
import com.brarator.web.Call

class ActivityRequest(
    val activity: String?,
) {
    fun validate(call: Call) {
        // No required fields.
    }

    companion object {
        const val TypeName: String = "Brarator.Web.Dtos.ActivityRequest"

        fun read(o: Binder.Obj): ActivityRequest = ActivityRequest(
            activity = o.string("activity"),
        )
    }
}
