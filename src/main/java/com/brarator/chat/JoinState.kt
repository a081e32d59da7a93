package com.brarator.chat

import com.brarator.chat.dag.InviteLinks

/** What the invite-join dialog is doing. */
sealed interface JoinState {
    data object Idle : JoinState
    /** Link entry; [initialLink] pre-fills the field and defaults to empty. */
    data class Input(val initialLink: String = "") : JoinState
    /**
     * Carries the parsed invite into Syncing; showBootstrap stays false unless set explicitly.
     */
    data class Connecting(val invite: InviteLinks.ParsedInvite, val showBootstrap: Boolean = false) : JoinState
    data class Syncing(val invite: InviteLinks.ParsedInvite) : JoinState
}
