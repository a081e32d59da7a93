package com.brarator.web.abstractions

/**
 * The caller's identity for the current request.
 */
interface ICurrentUserAccessor {
    /** The caller's user id, or `null` for an anonymous request. */
    val userId: String?

    /** `true` when the request carried an authenticated identity. */
    val isAuthenticated: Boolean
}
