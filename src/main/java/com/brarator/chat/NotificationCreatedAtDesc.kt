/*
 * Untyped comparator that sorts notifications by creation time.
 */
package com.brarator.chat

import com.brarator.chat.core.model.Notification
import java.util.Comparator

/** Newest-first by [Notification.createAt]. */
internal class NotificationCreatedAtDesc : Comparator<Any> {
    /**
     * Swapped arguments put later createAt first; other types throw ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues((b as Notification).createAt, (a as Notification).createAt)
}
