/*
 * Lowercase string tags for the three entity kinds the code names.
 */
package com.brarator.web.models

object EntityKind {
    const val Channel       = "channel"
    const val Post          = "post"
    const val Notification  = "notification"
}
