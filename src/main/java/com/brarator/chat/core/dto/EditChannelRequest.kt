/*
 * Holds a channel's new display name, with purpose optional and null by default.
 */
package com.brarator.chat.core.dto

data class EditChannelRequest(
    val displayName: String,
    val purpose: String? = null
)
