/*
 * Reports the follow state after a toggle as a single boolean.
 */
package com.brarator.chat.core.dto

data class FollowToggleResponse(val following: Boolean)
