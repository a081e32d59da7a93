/*
 * Stores and returns each caller's settings as raw JSON text through IUserSettingsStore, with GET
 * and PUT sharing one path.
 */
package com.brarator.web.controllers

import com.brarator.web.Http
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.abstractions.IUserSettingsStore

// GET/PUT /api/settings — the caller's settings blob as raw JSON.
class SettingsController(caller: ICurrentUserAccessor, private val settings: IUserSettingsStore)
    : ChatControllerBase(caller) {

    override fun register(router: Router) {
        router.get("api/settings") {
            val user = tryGetUser() ?: return@get unauthorized()
            // A user with no stored settings gets an empty JSON object instead of an error.
            Http.content(settings.get(user) ?: "{}", "application/json")
        }
        router.put("api/settings") { c ->
            val json = c.bodyRawJson("body")
            c.ensureValid()
            val user = tryGetUser() ?: return@put unauthorized()
            settings.set(user, json!!)
            noContent()
        }
    }
}
