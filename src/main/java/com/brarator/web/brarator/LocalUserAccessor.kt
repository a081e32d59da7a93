/*
 * Reports an always-authenticated current user whose id is read from mirror.meId on every call.
 */
package com.brarator.web.brarator

import com.brarator.web.abstractions.ICurrentUserAccessor

class LocalUserAccessor(private val mirror: Mirror) : ICurrentUserAccessor {
    override val isAuthenticated = true
    override val userId: String get() = mirror.meId
}
