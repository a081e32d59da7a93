/*
 * Reports an always-authenticated current user whose id is read once from mirror.meId at
 * construction.
 */
package com.brarator.web.brarator

import com.brarator.web.abstractions.ICurrentUserAccessor

class LocalUserAccessor(mirror: Mirror) : ICurrentUserAccessor {
    private val me = mirror.meId
    override val isAuthenticated = true
    override val userId: String get() = me
}
