/*
 * Reports the saved state after a toggle as a single boolean.
 */
package com.brarator.chat.core.dto

data class SavedToggleResponse(val saved: Boolean)
