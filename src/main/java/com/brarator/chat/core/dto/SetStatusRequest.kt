/*
 * Holds the custom status text to set, which is required and non-null.
 */
package com.brarator.chat.core.dto

data class SetStatusRequest(val customStatus: String)
