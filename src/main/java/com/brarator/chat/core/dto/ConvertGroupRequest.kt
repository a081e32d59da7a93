/*
 * Holds a required display name and an optional type that stays null unless given.
 */
package com.brarator.chat.core.dto

data class ConvertGroupRequest(
    val displayName: String,
    val type: String? = null,
)
