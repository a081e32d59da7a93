package com.brarator.chat.core.model

/** Kinds of notifications the app surfaces. */
object NotificationKind {
    /**
     * Notification.kind is a plain String, so these values are a convention the type never
     * enforces.
     */
    const val MENTION: String = "mention"
    const val REPLY: String = "reply"
    const val DIRECT_MESSAGE: String = "dm"
}
