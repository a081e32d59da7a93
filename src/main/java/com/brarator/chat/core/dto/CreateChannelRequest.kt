/*
 * Holds a required name plus purpose and type, both null when omitted.
 */
package com.brarator.chat.core.dto

data class CreateChannelRequest(
    val name: String,
    val purpose: String? = null,
    val type: String? = null,
)
