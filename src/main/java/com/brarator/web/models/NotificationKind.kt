/*
 * Notification stores kind as a plain String, so nothing limits it to these three values.
 */
package com.brarator.web.models

/** Values for Notification.kind. */
object NotificationKind {
    const val DirectMessage = "dm"
    const val Mention = "mention"
    const val Reply = "reply"
}
