/*
 * Fixed string values that identify a member's channel role.
 */
package com.brarator.web.models

/** Channel member roles. */
object ChannelRole {
    const val Admin   = "channel_admin"
    const val Member  = "channel_user"
}
