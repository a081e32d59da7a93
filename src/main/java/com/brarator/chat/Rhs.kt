/*
 * Closed set of panel choices, where None means no panel is shown.
 */
package com.brarator.chat

import com.brarator.chat.core.id.Id

/** Right-hand-side panel. */
sealed interface Rhs {
    data object None : Rhs
    data object Threads : Rhs
    data object Pinned : Rhs
    data object Saved : Rhs
    data object Mentions : Rhs
    data object Search : Rhs
    data object Files : Rhs
    data object Notifications : Rhs
    /**
     * This is the only variant that carries data, the thread's root id.
     */
    data class Thread(val rootId: Id) : Rhs
}
