package com.brarator.chat.core.model

/** Values for [User.role]. */
object SystemRole {
    /**
     * User.role defaults to this value when none is given.
     */
    const val USER = "system_user"
    const val ADMIN = "system_admin"
}
